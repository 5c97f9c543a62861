/*
 * Lazily created singleton wrapping BulbMusicService. One shared ServiceConnection does the
 * binding and keeps the binder once connected, and playback commands go through that binder using
 * MusicMediaManager's track list and queue index. Visualizer callbacks reach the service through
 * MusicCallBackDispatcher: the current callback is registered on connect, swapped on rebind and
 * removed on unbind. Commands issued before onServiceConnected do nothing, because the binder is
 * still null. bindServiceOk records whether an unbind is owed and stops a second bind.
 */
package led.am.doit.dohome.Service.Music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.fragment.app.FragmentActivity;

import led.am.doit.dohome.Component.BulbMediaPlayer;
import led.am.doit.dohome.Global.Globals;
import led.am.doit.dohome.Utilities.LogUtil;
import led.am.doit.dohome.Utilities.ToastUtil;

/**
 * 对音乐播放服务的封装，提供对外接口
 */
public class MusicPlayerManager {

    /**
     * Assigned once, under the class lock, in getInstance.
     */
    private static MusicPlayerManager mMusicPlayerManager;


    /**
     * Null until onServiceConnected; onServiceDisconnected does not reset it.
     */
    private BulbMusicService.BulbMusicBinder bulbMusicBinder = null;
    private boolean IsServiceConnected = false;
    /**
     * True from a successful bindService until unBindService or StopService. Both unbind only when
     * it is true, so a connection that never bound is not unbound.
     */
    private boolean bindServiceOk = false;
    private BulbMediaPlayer bulbMediaPlayer;

    private Context mContext;
    private BulbMusicService.OnMusicVisualizerCallBack mMusicVisualizerCallBack;


    private MusicPlayerManager() {
    }


    /**
     * Double-checked creation: the second null test inside the lock keeps two threads from both
     * creating an instance.
     */
    public static MusicPlayerManager getInstance() {
        if (mMusicPlayerManager == null) {
            synchronized (MusicPlayerManager.class) {
                if (mMusicPlayerManager == null) {
                    mMusicPlayerManager = new MusicPlayerManager();
                }
            }
        }
        return mMusicPlayerManager;
    }

    /**
     * The callback and a new player are replaced even when already bound. While bound, the context
     * that bound is kept for the unbind, and the new callback takes the old one's place in the
     * dispatcher; otherwise it is added in onServiceConnected.
     */
    public void StartAndBindService(Context mContext,BulbMusicService.OnMusicVisualizerCallBack musicVisualizerCallBack) {
        if (bindServiceOk) {
            MusicCallBackDispatcher.getInstance().RemoveCallBack(mMusicVisualizerCallBack);
            MusicCallBackDispatcher.getInstance().AddCallBack(musicVisualizerCallBack);
            mContext = this.mContext;
        }

        this.mContext = mContext;
        this.mMusicVisualizerCallBack = musicVisualizerCallBack;
        // Each call makes a fresh player, even when already bound. getCurProgrss and getPlayState
        // read this object unless setMediaPlayer replaces it.
        bulbMediaPlayer = new BulbMediaPlayer();
        if (bindServiceOk==true) return;
        Intent intent = new Intent(mContext, BulbMusicService.class);
        // The service is started as well as bound, so it keeps running after an unbind until
        // StopService.
        mContext.startService(intent);
        // If bindService returns false the flag stays false, so a later call tries again.
        bindServiceOk = mContext.bindService(intent, bulbMusicConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Binds without starting, so the service lives only while it is bound. While already bound,
     * it keeps the context and swaps the callback as StartAndBindService does.
     */
    public void BindService(Context context, BulbMusicService.OnMusicVisualizerCallBack musicVisualizerCallBack) {
        if (bindServiceOk) {
            MusicCallBackDispatcher.getInstance().RemoveCallBack(mMusicVisualizerCallBack);
            MusicCallBackDispatcher.getInstance().AddCallBack(musicVisualizerCallBack);
            context = mContext;
        }
        this.mContext = context;
        this.mMusicVisualizerCallBack = musicVisualizerCallBack;
        bulbMediaPlayer = new BulbMediaPlayer();
        if(bindServiceOk) return;

        Intent intent = new Intent(mContext,BulbMusicService.class);
        bindServiceOk = mContext.bindService(intent, bulbMusicConnection, Context.BIND_AUTO_CREATE);

        LogUtil.e(LogUtil.MusicState,"=== MusicPlayerMg: BindService-- bindServiceOk= "+bindServiceOk);

        if(Globals.DEBUG){
            ToastUtil.showToast(context,"音乐绑定-->"+(bindServiceOk?"成功":"失败"));
        }
    }

    /**
     * Removes the callback stored last, and unbinds with the stored context, the one that bound.
     */
    public void unBindService() {
        if (bindServiceOk==true){
            MusicCallBackDispatcher.getInstance().RemoveCallBack(mMusicVisualizerCallBack);
            mContext.unbindService(bulbMusicConnection);
            bindServiceOk = false;
            if(Globals.DEBUG){
                ToastUtil.showToast(mContext,"音乐解绑-->成功");
            }
        }
    }

    /**
     * Unbinds without removing the callback from the dispatcher, unlike unBindService, then stops
     * the service. If no bind call has stored a context yet, mContext is null and this throws.
     */
    public void StopService() {
        if (bindServiceOk==true) {
            mContext.unbindService(bulbMusicConnection);
            bindServiceOk = false;
        }
        Intent intent = new Intent(mContext, BulbMusicService.class);
        mContext.stopService(intent);
    }


    private ServiceConnection bulbMusicConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IsServiceConnected = true;
            bulbMusicBinder = (BulbMusicService.BulbMusicBinder) service;

            // Registers the callback from the last bind call, then hands the dispatcher to the
            // service, so the service reports to the dispatcher rather than to a single callback.
            MusicCallBackDispatcher.getInstance().AddCallBack(mMusicVisualizerCallBack);
            bulbMusicBinder.setOnMusicVisualizerCallBack(MusicCallBackDispatcher.getInstance());

            LogUtil.e(LogUtil.MusicState,"=== MusicPlayerMg: BindService-- onServiceConnected= "+bindServiceOk);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            IsServiceConnected = false;

        }
    };


    public void setMediaPlayer(BulbMediaPlayer mediaPlayer) {
        bulbMediaPlayer = mediaPlayer;
    }

    /**
     * Throws if no bind call or setMediaPlayer has supplied a player yet.
     */
    public int getCurProgrss() {
        return bulbMediaPlayer.getCurrentPosition();
    }

    public int getPlayState() {
        return bulbMediaPlayer.getPlayState();
    }

    public void SeekTo(int progress) {
        if (bulbMusicBinder != null) {
            bulbMusicBinder.SeekTo(progress);
        }
    }

    /**
     * Plays the track at the stored index, then rebuilds the index from the saved path.
     */
    public void Play(FragmentActivity context) {
        if (bulbMusicBinder != null) {
            bulbMusicBinder.playMusicByPos(context
                    , MusicMediaManager.getLocalTracks()
                    , MusicMediaManager.getQueueIndex());    //播放当前保存的索引对应的歌曲

            MusicMediaManager.syncQueueIndex();   //按保存的歌曲路径重新同步索引
        }
    }

    public void playMusicByPos(FragmentActivity context,int pos) {

        if (bulbMusicBinder != null) {
            bulbMusicBinder.playMusicByPos(context
                    , MusicMediaManager.getLocalTracks()
                    , pos);

            // Records the chosen position as current and saves its path. A pos past the end of the
            // list is kept, but no path is saved.
            MusicMediaManager.setQueueIndex(pos);
        }
    }

    /**
     * Toggles play and pause on the track at the stored index, then resyncs the index from the
     * saved path, as Play does.
     */
    public void PlayOrPause(FragmentActivity context) {
        if (bulbMusicBinder != null) {

            bulbMusicBinder.pauseOrPlayer(context
                    , MusicMediaManager.getLocalTracks()
                    , MusicMediaManager.getQueueIndex());

            MusicMediaManager.syncQueueIndex();
        }
    }

    public void PlayNextMusic() {

    }

    public void PlayPreMusic() {

    }



}
