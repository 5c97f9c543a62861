/*
 * Tracks a play state alongside MediaPlayer: start sets it to 1, and pause and reset set it to 0.
 */
package led.am.doit.dohome.Component;

import android.media.MediaPlayer;

/**
 * The music player; getPlayState() is 1 while playing, 0 otherwise.
 */
public class BulbMediaPlayer extends MediaPlayer {
    private int playState = 0;

    public int getPlayState() {
        return playState;
    }

    @Override
    public void start() {
        super.start();
        // Set only after super.start returns, so a start that throws leaves the state unchanged.
        playState = 1;
    }

    @Override
    public void pause() {
        super.pause();
        playState = 0;
    }

    @Override
    public void reset() {
        super.reset();
        playState = 0;
    }
}
