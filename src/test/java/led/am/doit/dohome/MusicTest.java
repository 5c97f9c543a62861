package led.am.doit.dohome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import led.am.doit.dohome.Activity.Ui4_DeviceControlActivity;
import led.am.doit.dohome.Component.BulbMediaPlayer;
import led.am.doit.dohome.Fragment.DeviceFragment;
import led.am.doit.dohome.Global.GlobalApplication;
import led.am.doit.dohome.Service.Music.BulbMusicService;
import led.am.doit.dohome.Service.Music.MusicActivity;
import led.am.doit.dohome.Service.Music.MusicMediaManager;
import led.am.doit.dohome.Service.Music.MusicPlayerManager;
import led.am.doit.dohome.Utilities.LocalTrack;
import led.am.doit.dohome.Utilities.MySpUtil;
import led.am.doit.dohome.Utilities.TimeOutHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import standin.LightStandIn;
import standin.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LightStandIn light;
    private BulbMusicService service;
    private Ui4_DeviceControlActivity control;
    private ActivityController<MusicActivity> controller;
    private MusicActivity music;
    private Intent musicIntent;
    private final List<File> files = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestEnv.loopbackWifi();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        MediaStoreStandIn.install();
        MusicMediaManager.getLocalTracks().clear();
        for (String title : new String[]{"Alpha", "Bravo", "Charlie"})
            files.add(MediaStoreStandIn.add(GlobalApplication.getRootDir(), title, "Band " + title.charAt(0), 180_000));
        service = Robolectric.buildService(BulbMusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BulbMusicService.class), service.onBind(null));
        light = new LightStandIn("c0ffee_DT-WYRGB", "DoHome_C0FF").start();
        control = TestEnv.openLight(light);
        music = openMusic();
    }

    @After
    public void tearDown() {
        TimeOutHandler.dismissProgressImmediately(false);
        controller.destroy();
        DeviceFragment.stopUdpThread();
        light.close();
    }

    /** The light's control screen opens the music; the phone's scanner then reports its files. */
    private MusicActivity openMusic() {
        control.findViewById(R.id.topbar_right_text).performClick();
        musicIntent = shadowOf(control).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(MusicActivity.class, musicIntent).setup();
        MusicActivity activity = controller.get();
        activity.onMusicScanComplish();
        TestEnv.waitFor("the tracks", () -> rows(activity).getChildCount() == MusicMediaManager.getLocalTracks().size()
                && rows(activity).getChildCount() > 0);
        return activity;
    }

    private static RecyclerView rows(MusicActivity activity) {
        return activity.findViewById(R.id.rv_music_playlist);
    }

    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return rows(music).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) music.findViewById(id)).getText().toString();
    }

    @Test
    public void listPlaysAndBackReturnsState() {
        assertEquals("Alpha", ((TextView) row(0).findViewById(R.id.playlist_name)).getText().toString());
        row(1).performClick();
        assertEquals("Bravo", text(R.id.tv_music_name));
        assertEquals("Band B", text(R.id.tv_artist_name));
        assertTrue(music.findViewById(R.id.iv_music_play_or_pause).isSelected());
        assertEquals(1, MusicPlayerManager.getInstance().getPlayState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestEnv.waitFor("progress", () -> text(R.id.tv_play_duration).equals("00:30/03:00"));

        music.findViewById(R.id.iv_music_play_or_pause).performClick();
        assertFalse(music.getPlayState());
        music.findViewById(R.id.iv_music_play_or_pause).performClick();
        assertTrue(music.getPlayState());
        music.findViewById(R.id.iv_music_play_next).performClick();
        assertEquals("Charlie", text(R.id.tv_music_name));
        music.findViewById(R.id.main_music_pre).performClick();
        assertEquals("Bravo", text(R.id.main_music_title));
        assertEquals("Bravo", text(R.id.tv_music_name));

        // Deleting a track that is not playing removes its file; the rescan drops it.
        row(0).findViewById(R.id.playlist_remove).performClick();
        music.getWindow().getDecorView().findViewById(R.id.tv_confirm).performClick();
        assertFalse(files.get(0).exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(GlobalApplication.getAbsoluteRootPath()));
        music.onMusicScanComplish();
        TestEnv.waitFor("two tracks", () -> rows(music).getChildCount() == 2);

        music.onBackPressed();
        assertEquals(100, shadowOf(music).getResultCode());
        Intent result = shadowOf(music).getResultIntent();
        assertTrue(result.getBooleanExtra("key_music_state", false));
        assertEquals(files.get(1).getAbsolutePath(), result.getStringExtra("key_music_path"));
        assertEquals(2, result.<LocalTrack>getParcelableArrayListExtra("tracks").size());

        shadowOf(control).receiveResult(musicIntent, 100, result);
        control.findViewById(R.id.topbar_right_text).performClick();
        assertTrue(shadowOf(control).getNextStartedActivityForResult().intent.getBundleExtra("bundle").getBoolean("state"));
    }

    private static byte[] wave(int low, int high) {
        byte[] w = new byte[256];
        for (int i = 0; i < w.length; i++)
            w[i] = (byte) (i % 2 == 0 ? low : high);
        return w;
    }

    @Test
    public void lightFollowsTheMusicWhilePlaying() {
        row(0).performClick();
        byte[] loud = wave(0, 255), medium = wave(96, 160), quiet = wave(128, 128);
        service.onWaveFormDataCapture(null, loud, 44100);
        service.onWaveFormDataCapture(null, loud, 44100);
        service.onWaveFormDataCapture(null, medium, 44100);
        service.onWaveFormDataCapture(null, quiet, 44100);
        List<String> expected = List.of(
                "{\"cmd\":6,\"r\":5000,\"g\":0,\"b\":0,\"w\":0,\"m\":0,\"smooth\":0}",
                "{\"cmd\":6,\"r\":0,\"g\":5000,\"b\":0,\"w\":0,\"m\":0,\"smooth\":0}",
                "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":1500,\"w\":0,\"m\":0,\"smooth\":1,\"t\":5}",
                "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":0,\"smooth\":1,\"t\":10}");
        TestEnv.waitFor("music colours", () -> light.commands.equals(expected));

        music.findViewById(R.id.iv_music_play_or_pause).performClick();
        service.onWaveFormDataCapture(null, loud, 44100);
        music.onMusicVisualizerCallBack(199, 0, 0);
        TestEnv.waitFor("idle", () -> true);
        assertEquals(expected, light.commands);
    }

    private void menu(int item) {
        music.findViewById(R.id.topbar_right).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        RecyclerView list = (RecyclerView) menu.getContentView();
        TestEnv.waitFor("menu rows", () -> list.getChildCount() == 4);
        list.findViewHolderForAdapterPosition(item).itemView.performClick();
    }

    @Test
    public void menuActions() {
        menu(0);
        View decor = music.getWindow().getDecorView();
        ((EditText) decor.findViewById(R.id.et_input)).setText("777");
        decor.findViewById(R.id.tv_confirm).performClick();
        assertEquals("777", MySpUtil.getString(music, "Music", "key_music_share_id", null));
        assertTrue(text(R.id.share_url).endsWith("share_id=777"));

        menu(1);
        decor.findViewById(R.id.tv_confirm).performClick();
        assertFalse(MySpUtil.getBoolean(music, "Music", "key_music_auto_del", true));

        // Download records: the digest check notices each change once.
        assertFalse(music.DownLoadMD5Check());
        app.getSharedPreferences("DownLoadFlag", Context.MODE_PRIVATE).edit().putBoolean("song-9", true).commit();
        assertTrue(music.DownLoadMD5Check());
        assertFalse(music.DownLoadMD5Check());
        menu(2);
        assertTrue(MySpUtil.GetDownLoadFlag(music).isEmpty());
        assertEquals(music.getString(R.string.no_download_record), text(R.id.share_download_records));

        ShadowMediaScannerConnection.reset();
        menu(3);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(Environment.getExternalStorageDirectory().getAbsolutePath()));
    }

    @Test
    public void queueRules() throws Exception {
        List<LocalTrack> tracks = MusicMediaManager.getLocalTracks();
        assertEquals(3, tracks.size());
        MusicMediaManager.setQueueIndex(0);
        assertEquals(2, MusicMediaManager.getPreQueueIndex());
        MusicMediaManager.setQueueIndex(2);
        assertEquals(0, MusicMediaManager.getNextQueueIndex());
        assertEquals(1, MusicMediaManager.getPreQueueIndex());

        // A rescan sorts by the time stored under each path, newest first; the saved track keeps its index.
        app.getSharedPreferences("Music", Context.MODE_PRIVATE).edit()
                .putLong(files.get(0).getAbsolutePath(), 100).putLong(files.get(2).getAbsolutePath(), 300).commit();
        MusicMediaManager.setQueueIndex(0);
        AtomicBoolean loaded = new AtomicBoolean();
        MusicMediaManager.loadLocalMusic(music, new MusicMediaManager.MusicScanListener() {
            public void onMusicScanBegin() {
            }

            public void onMusicScanComplish() {
            }

            public void onLoadMusicComplish(List<LocalTrack> list) {
                loaded.set(true);
            }
        });
        TestEnv.waitFor("rescan", loaded::get);
        assertEquals(List.of("Charlie", "Alpha", "Bravo"), List.of(tracks.get(0).getTitle(), tracks.get(1).getTitle(), tracks.get(2).getTitle()));
        assertEquals(1, MusicMediaManager.getQueueIndex());

        // A saved track that is gone falls back to the first, which is saved instead.
        MySpUtil.putString(app, "Music", "key_music_path", "/gone.mp3");
        assertEquals(tracks.get(0).getPath(), MusicMediaManager.syncQueueIndex());
        assertEquals(0, MusicMediaManager.getQueueIndex());
        assertEquals(tracks.get(0).getPath(), MySpUtil.getString(app, "Music", "key_music_path", null));
    }
}
