package standin;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Stand-in for the phone's audio output as a Visualizer hears it (Robolectric's Visualizer captures
 * only when a test asks). While it is enabled and its player plays, it captures at the rate the app
 * set, on the main looper's clock: the waveform of the playing file (PCM WAV) at the player's
 * position, 8-bit unsigned as Android gives it.
 */
@Implements(Visualizer.class)
public class VisualizerStandIn extends ShadowVisualizer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable capture = this::capture;
    private int audioSession;
    private int rate;
    private boolean enabled;

    @Implementation
    protected int native_setup(Object visualizer, int audioSession, int[] id, Parcel attributionSource) {
        this.audioSession = audioSession;
        return Visualizer.SUCCESS;
    }

    @Override
    @Implementation
    protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
        this.rate = rate;
        schedule();
        return super.setDataCaptureListener(listener, rate, waveform, fft);
    }

    @Override
    @Implementation
    protected int native_setEnabled(boolean enabled) {
        this.enabled = enabled;
        schedule();
        return super.native_setEnabled(enabled);
    }

    @Override
    @Implementation
    protected void native_release() {
        enabled = false;
        schedule();
        super.native_release();
    }

    private void schedule() {
        main.removeCallbacks(capture);
        if (enabled && rate > 0)
            main.postDelayed(capture, 1_000_000L / rate); // rate in mHz
    }

    private void capture() {
        Player player = Player.bySession.get(audioSession);
        if (player != null && player.isReallyPlaying() && player.wav != null)
            triggerDataCapture();
        schedule();
    }

    @Override
    @Implementation
    protected int native_getWaveForm(byte[] waveform) {
        Player player = Player.bySession.get(audioSession);
        try {
            player.wav.waveform(player.getCurrentPositionRaw(), waveform);
            return Visualizer.SUCCESS;
        } catch (IOException | RuntimeException e) {
            return Visualizer.ERROR;
        }
    }

    @Override
    @Implementation
    protected int native_getSamplingRate() {
        Player player = Player.bySession.get(audioSession);
        return player == null || player.wav == null ? 0 : player.wav.sampleRate * 1000; // mHz
    }

    /** Robolectric's media player, known by its audio session, with the file it was given. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        private static final Map<Integer, Player> bySession = new ConcurrentHashMap<>();
        private WavFile wav;

        @Implementation(minSdk = 34)
        protected void __constructor__(Context context, int sessionId) {
            super.__constructor__(context, sessionId);
            bySession.put(getAudioSessionId(), this);
        }

        @Override
        @Implementation
        protected void setDataSource(String path) throws IOException {
            super.setDataSource(path);
            wav = WavFile.open(new File(path));
        }

        @Override
        @Implementation
        protected void _release() {
            bySession.remove(getAudioSessionId());
            super._release();
        }
    }
}
