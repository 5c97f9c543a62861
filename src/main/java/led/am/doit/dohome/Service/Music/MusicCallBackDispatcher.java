/*
 * A process-wide fan-out for the music service's callbacks: it implements
 * OnMusicVisualizerCallBack itself and forwards each call to every registered callback in
 * registration order. The list is copy-on-write, so a callback may add or remove itself during a
 * dispatch without disturbing the loop, and the change applies from the next call.
 */
package led.am.doit.dohome.Service.Music;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import led.am.doit.dohome.Component.BulbMediaPlayer;

/**
 * Hands each of the music service's callbacks to every registered callback.
 */
public class MusicCallBackDispatcher implements BulbMusicService.OnMusicVisualizerCallBack {
    /**
     * Created eagerly; every getInstance caller shares it.
     */
    private static final MusicCallBackDispatcher instance = new MusicCallBackDispatcher();

    private final List<BulbMusicService.OnMusicVisualizerCallBack> callBacks = new CopyOnWriteArrayList<>();

    public static MusicCallBackDispatcher getInstance() {
        return instance;
    }

    public void AddCallBack(BulbMusicService.OnMusicVisualizerCallBack callBack) {
        // Null and an already registered callback (by equals) are ignored, so each callback hears
        // each event at most once.
        if (callBack != null && !callBacks.contains(callBack))
            callBacks.add(callBack);
    }

    public void RemoveCallBack(BulbMusicService.OnMusicVisualizerCallBack callBack) {
        // Removing a callback that is not registered does nothing.
        callBacks.remove(callBack);
    }

    @Override
    public void onMusicVisualizerCallBack(int energy, int samplingRate, int sampleCount) {
        // Runs on the caller's thread; an exception from one callback stops the later ones from
        // hearing this event.
        for (BulbMusicService.OnMusicVisualizerCallBack c : callBacks)
            c.onMusicVisualizerCallBack(energy, samplingRate, sampleCount);
    }

    @Override
    public void onMusicPrepared(BulbMediaPlayer player) {
        for (BulbMusicService.OnMusicVisualizerCallBack c : callBacks)
            c.onMusicPrepared(player);
    }

    @Override
    public void onMusicCompletion(int index) {
        for (BulbMusicService.OnMusicVisualizerCallBack c : callBacks)
            c.onMusicCompletion(index);
    }

    @Override
    public void onMusicPlayState(int state) {
        for (BulbMusicService.OnMusicVisualizerCallBack c : callBacks)
            c.onMusicPlayState(state);
    }
}
