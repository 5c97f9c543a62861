/*
 * A bound service that plays local tracks with BulbMediaPlayer and turns Visualizer waveform
 * captures into one loudness value. Clients bind, set a single callback through the binder and
 * start playback by list and position. play() remembers the list, index and path, so completion
 * can move to the next track, wrapping to the first, and pauseOrPlayer can tell a resume from a
 * new track. Each capture taken while the player reports playing becomes an energy value for the
 * callback.
 */
package led.am.doit.dohome.Service.Music;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

import led.am.doit.dohome.Component.BulbMediaPlayer;
import led.am.doit.dohome.Utilities.LocalTrack;
import led.am.doit.dohome.Utilities.LogUtil;

/**
 * Plays the track list and, while playing, measures the music's energy from the Visualizer's
 * waveform for the light. When a track ends the next one (wrapping) plays.
 */
public class BulbMusicService extends Service implements Visualizer.OnDataCaptureListener {

    public interface OnMusicVisualizerCallBack {
        /** energy 0-200, from a capture of sampleCount samples at samplingRate. */
        void onMusicVisualizerCallBack(int energy, int samplingRate, int sampleCount);

        void onMusicPrepared(BulbMediaPlayer player);

        void onMusicCompletion(int index);

        /** 1 playing, 0 paused. */
        void onMusicPlayState(int state);
    }

    /**
     * Samples per waveform capture.
     */
    private static final int CAPTURE_SIZE = 256;
    /**
     * Visualizer rates are in millihertz, so this asks for ten captures a second.
     */
    private static final int CAPTURE_RATE = 10000; // mHz

    private BulbMediaPlayer player;
    private Visualizer visualizer;
    private OnMusicVisualizerCallBack callBack;
    private List<LocalTrack> tracks;
    /**
     * -1 until the first track plays; the completion listener uses tracks and index set by play().
     */
    private int index = -1;
    private String currentPath;

    public class BulbMusicBinder extends Binder {

        public void setOnMusicVisualizerCallBack(OnMusicVisualizerCallBack musicCallBack) {
            callBack = musicCallBack;
        }

        public void playMusicByPos(Context context, List<LocalTrack> list, int pos) {
            play(list, pos);
        }

        /** Pauses while playing; otherwise resumes the track at pos if it is the one loaded, else plays it. */
        public void pauseOrPlayer(Context context, List<LocalTrack> list, int pos) {
            // A playing state (1) pauses whatever is loaded, whatever pos says.
            if (player.getPlayState() == 1) {
                player.pause();
                playState(0);
            } else if (pos < list.size() && list.get(pos).getPath().equals(currentPath)) {
                // Reached only if pos is in range and its path is the loaded one, so playback
                // continues from where it paused.
                player.start();
                playState(1);
            } else {
                play(list, pos);
            }
        }

        public void SeekTo(int progress) {
            player.seekTo(progress);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new BulbMediaPlayer();
        player.setOnCompletionListener(mp -> {
            // Wraps around: with 3 tracks and index 2, next is 0. The callback hears the new index
            // before that track is loaded.
            int next = (index + 1) % tracks.size();
            if (callBack != null)
                callBack.onMusicCompletion(next);
            play(tracks, next);
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BulbMusicBinder();
    }

    private void play(List<LocalTrack> list, int pos) {
        // An out-of-range position is ignored and leaves the current track and state as they were.
        if (pos < 0 || pos >= list.size())
            return;
        tracks = list;
        index = pos;
        currentPath = list.get(pos).getPath();
        // Loads and prepares on the calling thread. On failure the state is reported as paused,
        // while index and currentPath already point at the failed track.
        try {
            player.reset();
            player.setDataSource(currentPath);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            LogUtil.e(LogUtil.Music, "cannot play " + currentPath + ": " + e);
            playState(0);
            return;
        }
        // The callback gets the prepared player before start() and before the playing state is
        // reported.
        if (callBack != null)
            callBack.onMusicPrepared(player);
        player.start();
        startVisualizer();
        playState(1);
    }

    private void playState(int state) {
        if (callBack != null)
            callBack.onMusicPlayState(state);
    }

    private void startVisualizer() {
        // One visualizer is created, on the first successful play, from that player's audio
        // session, and kept for later tracks.
        if (visualizer != null)
            return;
        try {
            visualizer = new Visualizer(player.getAudioSessionId());
            visualizer.setCaptureSize(CAPTURE_SIZE);
            // Waveform captures only (true, false), at CAPTURE_RATE.
            visualizer.setDataCaptureListener(this, CAPTURE_RATE, true, false);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            // No visualizer without the audio permission; the music still plays.
            LogUtil.e(LogUtil.Music, "no visualizer: " + e);
            visualizer = null;
        }
    }

    @Override
    public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
        // Captures that arrive while not playing are dropped.
        if (player.getPlayState() == 1 && callBack != null)
            callBack.onMusicVisualizerCallBack(energy(waveform), samplingRate, waveform.length);
    }

    @Override
    public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
    }

    /** The RMS of the 8-bit unsigned waveform around its middle (128), scaled to 0-200. */
    static int energy(byte[] waveform) {
        if (waveform.length == 0)
            return 0;
        double sum = 0;
        for (byte b : waveform) {
            // Turns an unsigned 8-bit sample into a signed one around zero: 0x80 gives 0, 0xFF
            // gives 127 and 0x00 gives -128.
            int sample = (b & 0xFF) - 128;
            sum += sample * sample;
        }
        // Example: all samples at 0x00 give an RMS of 128 and energy 200; silence (all 0x80) gives
        // 0. The RMS cannot exceed 128, so the result stays within 0-200.
        return (int) (Math.sqrt(sum / waveform.length) * 200 / 128);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (visualizer != null)
            visualizer.release();
        player.release();
    }
}
