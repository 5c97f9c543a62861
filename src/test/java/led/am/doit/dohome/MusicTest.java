/*
 * Checks the music screen that a light's control screen opens: it lists WAV files, plays them and
 * sends colour commands (cmd 6) to a LightStandIn that records each command it gets. setUp grants
 * storage and audio permissions, clears the static track list, writes a loud and a quiet track
 * into the app's root folder, starts the light, opens its control screen and then MusicActivity,
 * waiting until both tracks show. Tests read the recorded commands, shared preferences, the
 * activity's result and MusicPlayerManager's state; tearDown destroys the music activity, stops
 * the UDP thread, closes the light and deletes every written file.
 */
package led.am.doit.dohome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import led.am.doit.dohome.Activity.Ui4_DeviceControlActivity;
import led.am.doit.dohome.Fragment.DeviceFragment;
import led.am.doit.dohome.Global.GlobalApplication;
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

import standin.LightStandIn;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * Passed to TestEnv.waitFor wherever the wait depends on the track scan or on the player's
     * audio.
     */
    private static final Duration CAPTURE = Duration.ofMillis(100);
    /**
     * find() is used, so any fields after b in a command are ignored; groups 1 to 3 are red, green
     * and blue.
     */
    private static final Pattern MUSIC_COLOUR = Pattern.compile("\\{\"cmd\":6,\"r\":(\\d+),\"g\":(\\d+),\"b\":(\\d+)");
    private final Application app = RuntimeEnvironment.getApplication();
    private LightStandIn light;
    private Ui4_DeviceControlActivity control;
    private ActivityController<MusicActivity> controller;
    private MusicActivity music;
    private Intent musicIntent;
    /**
     * Every WAV written here, deleted in tearDown; index 0 is Loud and index 1 is Quiet.
     */
    private final List<File> files = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestEnv.loopbackWifi();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // The track list is static, so tracks found by an earlier test are dropped before the new
        // files are written.
        MusicMediaManager.getLocalTracks().clear();
        // Amplitudes of 20000 and 4000 make one track five times louder than the other.
        wav(GlobalApplication.getRootDir(), "Loud", 20000);
        wav(GlobalApplication.getRootDir(), "Quiet", 4000);
        light = new LightStandIn("c0ffee_DT-WYRGB", "DoHome_C0FF").start();
        control = TestEnv.openLight(light);
        music = openMusic();
    }

    @After
    public void tearDown() {
        TimeOutHandler.dismissProgressImmediately(false);
        // The music activity is destroyed before the UDP thread and the light stop.
        controller.destroy();
        DeviceFragment.stopUdpThread();
        light.close();
        files.forEach(File::delete);
    }

    /** Music on the phone: a minute of 4 kHz 16-bit mono PCM, a square wave of the given amplitude. */
    private void wav(File dir, String title, int amplitude) throws Exception {
        // 240000 samples at 4000 Hz last 60 s.
        int samples = 240000;
        // 44 header bytes, then 2 bytes per sample: 480000 data bytes, and a RIFF size of 36 +
        // 480000.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The fmt chunk: 16 bytes, format 1 (PCM), 1 channel, 4000 Hz, 8000 bytes per second (4000
        // × 2), block size 2, 16 bits.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(4000).putInt(8000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++)
            b.putShort((short) (i % 2 == 0 ? amplitude : -amplitude));
        File file = new File(dir, title + ".wav");
        Files.write(file.toPath(), b.array());
        files.add(file);
    }

    /** The light's control screen opens the music, which lists what the phone's scanner finds. */
    private MusicActivity openMusic() {
        control.findViewById(R.id.topbar_right_text).performClick();
        // The intent is kept so the result can later be sent back to the control screen.
        musicIntent = shadowOf(control).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(MusicActivity.class, musicIntent).setup();
        MusicActivity activity = controller.get();
        TestEnv.waitFor("the tracks", () -> rows(activity).getChildCount() == 2, CAPTURE);
        return activity;
    }

    private static RecyclerView rows(MusicActivity activity) {
        return activity.findViewById(R.id.rv_music_playlist);
    }

    private View row(int position) {
        // Idling lets pending list updates lay out; findViewHolderForAdapterPosition gives null
        // for a row that is not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return rows(music).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) music.findViewById(id)).getText().toString();
    }

    /** The brightest channel of each music colour the light took after the first `from` commands. */
    private List<Integer> colours(int from) {
        List<Integer> colours = new ArrayList<>();
        for (String command : light.commands.subList(from, light.commands.size())) {
            Matcher c = MUSIC_COLOUR.matcher(command);
            if (c.find())
                colours.add(Math.max(Integer.parseInt(c.group(1)), Math.max(Integer.parseInt(c.group(2)), Integer.parseInt(c.group(3)))));
        }
        return colours;
    }

    /**
     * A tap on a row: the colours the light takes while that track plays. Under Robolectric the turning
     * album moves the main looper's clock on by up to 20 s at once, so what plays is told by the player.
     */
    private List<Integer> play(int position, String title) {
        // Counting starts before the click so only colours sent for this track are read.
        int from = light.commands.size();
        row(position).performClick();
        TestEnv.waitFor("music colours", () -> colours(from).size() >= 3, CAPTURE);
        assertEquals(title, text(R.id.tv_music_name));
        // Under 60000 ms means the one-minute track has not yet run out.
        assertTrue(MusicPlayerManager.getInstance().getCurProgrss() < 60_000);
        return colours(from);
    }

    @Test
    public void musicDrivesTheLight() throws Exception {
        assertEquals("Loud", ((TextView) row(0).findViewById(R.id.playlist_name)).getText().toString());
        // The written files hold no tag chunk, so the row shows no artist name.
        assertEquals("<unknown>", ((TextView) row(1).findViewById(R.id.playlist_artist)).getText().toString());

        List<Integer> loud = play(0, "Loud");
        List<Integer> quiet = play(1, "Quiet");
        // Quiet must light the lamp at all, yet every quiet colour must stay under the first loud
        // one.
        assertTrue(loud + " vs " + quiet, quiet.get(0) > 0 && quiet.stream().allMatch(q -> q < loud.get(0)));

        // Paused, the light gets no more colours.
        music.findViewById(R.id.iv_music_play_or_pause).performClick();
        assertFalse(music.getPlayState());
        // The sleeps give background sends time to arrive before and after a second of main looper
        // time, so a rise in the count would show.
        Thread.sleep(300);
        int sent = light.commands.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        assertEquals(sent, light.commands.size());

        // A swipe over the rows turns to the player page, where previous and seek act on the player.
        View decor = music.getWindow().getDecorView();
        int[] at = new int[2];
        row(0).getLocationInWindow(at);
        // The swipe starts on row 0's height near the left edge and moves right in 40 px steps to
        // the screen's edge.
        TestEnv.touch(decor, MotionEvent.ACTION_DOWN, 20, at[1] + 10);
        for (int x = 60; x < decor.getWidth(); x += 40)
            TestEnv.touch(decor, MotionEvent.ACTION_MOVE, x, at[1] + 10);
        TestEnv.touch(decor, MotionEvent.ACTION_UP, decor.getWidth() - 1, at[1] + 10);
        TestEnv.waitFor("the player page", () -> ((ViewPager) music.findViewById(R.id.music_view_pager)).getCurrentItem() == 0);
        assertEquals(music.getString(R.string.play_music), text(R.id.topbar_title));
        // From Quiet, previous goes back to Loud and the player reports state 1.
        music.findViewById(R.id.main_music_pre).performClick();
        assertEquals("Loud", text(R.id.main_music_title));
        assertEquals(1, MusicPlayerManager.getInstance().getPlayState());
        music.findViewById(R.id.main_music_play_or_pause).performClick();
        SeekBar seek = music.findViewById(R.id.main_music_progress);
        // A tap at the middle of the bar seeks to about half of the 60 s track, so the check
        // allows 20 to 40 s.
        TestEnv.touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f, seek.getHeight() / 2f);
        TestEnv.touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / 2f, seek.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seek.getProgress() > 20_000 && seek.getProgress() < 40_000);
        assertEquals(seek.getProgress(), MusicPlayerManager.getInstance().getCurProgrss());

        // Back to the list, then back to the light with the state.
        music.onBackPressed();
        assertEquals(1, ((ViewPager) music.findViewById(R.id.music_view_pager)).getCurrentItem());
        music.onBackPressed();
        assertEquals(100, shadowOf(music).getResultCode());
        Intent result = shadowOf(music).getResultIntent();
        assertFalse(result.getBooleanExtra("key_music_state", true));
        // The saved path is Loud's file, the last track chosen.
        assertEquals(files.get(0).getAbsolutePath(), result.getStringExtra("key_music_path"));
        // Once the result reaches the control screen, the next open passes the paused state in its
        // bundle.
        shadowOf(control).receiveResult(musicIntent, 100, result);
        control.findViewById(R.id.topbar_right_text).performClick();
        assertFalse(shadowOf(control).getNextStartedActivityForResult().intent.getBundleExtra("bundle").getBoolean("state", true));
    }

    @Test
    public void coloursFollowTheEnergyWhilePlaying() {
        // Playing must start before visualizer energies turn into colour commands.
        row(0).performClick();
        int from = light.commands.size();
        for (int energy : new int[]{199, 199, 50, 20})
            music.onMusicVisualizerCallBack(energy, 0, 0);
        // Each energy gives one exact command: the two 199 values give 5000 in red then green with
        // no smoothing, 50 gives 1500 blue with t 5, and 20 gives all zeros with t 8.
        List<String> expected = List.of(
                "{\"cmd\":6,\"r\":5000,\"g\":0,\"b\":0,\"w\":0,\"m\":0,\"smooth\":0}",
                "{\"cmd\":6,\"r\":0,\"g\":5000,\"b\":0,\"w\":0,\"m\":0,\"smooth\":0}",
                "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":1500,\"w\":0,\"m\":0,\"smooth\":1,\"t\":5}",
                "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":0,\"smooth\":1,\"t\":8}");
        // The light takes these before any colour that the music's own captures give.
        TestEnv.waitFor("music colours", () -> light.commands.size() >= from + 4);
        assertEquals(expected, light.commands.subList(from, from + 4));
    }

    /**
     * The menu is the latest PopupWindow, whose content is a RecyclerView of four rows; the row at
     * item is clicked once all four exist.
     */
    private void menu(int item) {
        music.findViewById(R.id.topbar_right).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        RecyclerView list = (RecyclerView) menu.getContentView();
        TestEnv.waitFor("menu rows", () -> list.getChildCount() == 4);
        list.findViewHolderForAdapterPosition(item).itemView.performClick();
    }

    @Test
    public void menuAndListActions() throws Exception {
        menu(0);
        View decor = music.getWindow().getDecorView();
        ((EditText) decor.findViewById(R.id.et_input)).setText("777");
        decor.findViewById(R.id.tv_confirm).performClick();
        // Item 0 saves the typed share id under the Music preferences, and the shown share URL
        // ends with it.
        assertEquals("777", MySpUtil.getString(music, "Music", "key_music_share_id", null));
        assertTrue(text(R.id.share_url).endsWith("share_id=777"));

        menu(1);
        decor.findViewById(R.id.tv_confirm).performClick();
        // Item 1's confirm turns automatic deletion off.
        assertFalse(MySpUtil.getBoolean(music, "Music", "key_music_auto_del", true));

        // Download records: the digest check notices each change once.
        assertFalse(music.DownLoadMD5Check());
        app.getSharedPreferences("DownLoadFlag", Context.MODE_PRIVATE).edit().putBoolean("song-9", true).commit();
        assertTrue(music.DownLoadMD5Check());
        assertFalse(music.DownLoadMD5Check());
        menu(2);
        // Item 2 empties the download flags and shows the no-record text.
        assertTrue(MySpUtil.GetDownLoadFlag(music).isEmpty());
        assertEquals(music.getString(R.string.no_download_record), text(R.id.share_download_records));

        // The whole phone's scan finds music outside the app's folder too.
        wav(Environment.getExternalStorageDirectory(), "Elsewhere", 8000);
        menu(3);
        TestEnv.waitFor("three tracks", () -> rows(music).getChildCount() == 3, CAPTURE);

        // Deleting a track that is not playing removes its file; the rescan drops it.
        row(1).findViewById(R.id.playlist_remove).performClick();
        decor.findViewById(R.id.tv_confirm).performClick();
        // The check shows the track in row 1 is Quiet's file.
        assertFalse(files.get(1).exists());
        TestEnv.waitFor("two tracks", () -> rows(music).getChildCount() == 2, CAPTURE);
    }

    /** Music opened again over the first screen: the new screen gets the player's events. */
    @Test
    public void musicOpenedAgainGetsThePlayer() {
        // openMusic replaces controller, so tearDown destroys the second screen and the first is
        // destroyed here after the checks.
        ActivityController<MusicActivity> first = controller;
        music = openMusic();
        play(0, "Loud");
        assertTrue(music.getPlayState());
        first.destroy();
    }

    @Test
    public void queueRules() throws Exception {
        // This is the list read again after the rescan, so the rescan must refill this same list.
        List<LocalTrack> tracks = MusicMediaManager.getLocalTracks();
        MusicMediaManager.setQueueIndex(0);
        // With two tracks the index wraps: before 0 comes 1, and after 1 comes 0.
        assertEquals(1, MusicMediaManager.getPreQueueIndex());
        MusicMediaManager.setQueueIndex(1);
        assertEquals(0, MusicMediaManager.getNextQueueIndex());

        // A rescan sorts by the time stored under each path, newest first; the saved track keeps its index.
        app.getSharedPreferences("Music", Context.MODE_PRIVATE).edit()
                .putLong(files.get(0).getAbsolutePath(), 100).putLong(files.get(1).getAbsolutePath(), 300).commit();
        MusicMediaManager.setQueueIndex(0);
        AtomicBoolean loaded = new AtomicBoolean();
        MusicMediaManager.loadLocalMusic(music, new MusicMediaManager.MusicScanListener() {
            public void onMusicScanBegin() {
            }

            // Only the load callback marks the rescan done; the scan begin and end callbacks are
            // not waited on.
            public void onMusicScanComplish() {
            }

            public void onLoadMusicComplish(List<LocalTrack> list) {
                loaded.set(true);
            }
        });
        TestEnv.waitFor("rescan", loaded::get);
        assertEquals(List.of("Quiet", "Loud"), List.of(tracks.get(0).getTitle(), tracks.get(1).getTitle()));
        assertEquals(1, MusicMediaManager.getQueueIndex());

        // A saved track that is gone falls back to the first, which is saved instead.
        MySpUtil.putString(app, "Music", "key_music_path", "/gone.wav");
        assertEquals(tracks.get(0).getPath(), MusicMediaManager.syncQueueIndex());
        assertEquals(0, MusicMediaManager.getQueueIndex());
        assertEquals(tracks.get(0).getPath(), MySpUtil.getString(app, "Music", "key_music_path", null));
    }
}
