/*
 * Drives MainActivity's debug popup under Robolectric and checks what each control changes: the
 * log switch, the trace device id, the time-zone converters, the server time sync, the root
 * toggle, the test page and the test devices it can add or clear. Before each test a fresh
 * MainActivity is built after TestEnv sets up loopback Wi-Fi, and after each test the static UDP
 * thread of DeviceFragment is stopped so it does not carry into the next test. The UI tests all
 * start from openPopup; the last test calls TimezoneHelper directly under a changed default zone.
 */
package led.am.doit.dohome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import led.am.doit.dohome.Activity.MainActivity;
import led.am.doit.dohome.Activity.TestActivity;
import led.am.doit.dohome.Device.DeviceManager;
import led.am.doit.dohome.Fragment.DeviceFragment;
import led.am.doit.dohome.Global.Globals;
import led.am.doit.dohome.MyView.Popup.DebugSettingPopup;
import led.am.doit.dohome.Utilities.ColorUtil;
import led.am.doit.dohome.Utilities.Constants;
import led.am.doit.dohome.Utilities.LogUtil;
import led.am.doit.dohome.Utilities.TimezoneHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.VendorServerStandIn;

/**
 * A RecyclerView only makes child views for rows that fit, so this fixed tall screen decides how
 * many device rows the divider test can read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class DebugSettingsTest {
    private MainActivity main;

    @Before
    public void setUp() {
        TestEnv.loopbackWifi();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        DeviceFragment.stopUdpThread();
    }

    /**
     * Three clicks on the top bar title open the popup as a direct child of the window's decor
     * view; the scan fails with an AssertionError if no DebugSettingPopup is there.
     */
    private View openPopup() {
        View title = main.findViewById(R.id.topbar_title);
        for (int i = 0; i < 3; i++)
            title.performClick();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof DebugSettingPopup)
                return decor.getChildAt(i);
        throw new AssertionError("no debug popup");
    }

    private static void type(View popup, int id, String text) {
        ((EditText) popup.findViewById(id)).setText(text);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void debugSettingsDoWhatTheySay() throws Exception {
        View popup = openPopup();
        boolean log = LogUtil.DEBUG;
        // Each click flips LogUtil.DEBUG, so the second click puts back the value other tests
        // expect.
        popup.findViewById(R.id.debug_main_switch).performClick();
        assertEquals(!log, LogUtil.DEBUG);
        popup.findViewById(R.id.debug_main_switch).performClick();
        assertEquals(log, LogUtil.DEBUG);

        // The spaces around the id check that the saved trace id is trimmed.
        type(popup, R.id.et_device_id, " dev42 ");
        popup.findViewById(R.id.iv_save_trace_id).performClick();
        assertEquals("dev42", LogUtil.TraceDevID);

        popup.findViewById(R.id.iv_tz_convert).performClick();
        // 480 is 8 × 60 minutes, the same offset as the GMT+08:00 label in the toast.
        assertEquals("480\nGMT+08:00", toast());
        type(popup, R.id.et_date_input, "GMT+08:00");
        popup.findViewById(R.id.iv_data_convert).performClick();
        // Only the first 13 characters are compared, so later characters that change with the
        // clock between the click and this call cannot fail the check.
        assertTrue(toast().startsWith("GMT+08:00\n=======>" + TimezoneHelper.getZoneTimeFromGMT("GMT+08:00").substring(0, 13)));
        type(popup, R.id.et_tz_input, "8");
        type(popup, R.id.et_tz_min_input, "0");
        popup.findViewById(R.id.iv_tz_time_convert).performClick();
        // The number after the full-width colon and space is parsed; both it and getBaseTimeOffset
        // read the clock, hence the 1000 ms tolerance.
        long error = Long.parseLong(toast().substring(toast().indexOf("： ") + 2));
        assertEquals(TimezoneHelper.getBaseTimeOffset(8, 0), error, 1000);
        type(popup, R.id.et_tz_offmin_input, "eight");
        // Non-numeric offset minutes make the convert button throw NumberFormatException out of
        // performClick.
        assertThrows(NumberFormatException.class, () -> popup.findViewById(R.id.iv_tz_convert).performClick());

        try (VendorServerStandIn server = new VendorServerStandIn()) {
            // The server closes with the try block; SyncTimeComplete is cleared first so the wait
            // below can only pass on the sync this click starts.
            Constants.VENDOR_SERVER = server.url();
            Globals.SyncTimeComplete = false;
            popup.findViewById(R.id.topbar_otp_aync).performClick();
            TestEnv.waitFor("time sync", () -> Globals.SyncTimeComplete && toast().startsWith("时间已同步"));
            assertEquals(System.currentTimeMillis(), Globals.BeijingDate.getTime(), 2000);
        }

        boolean debug = Globals.DEBUG;
        // Three clicks on this control flip Globals.DEBUG once.
        for (int i = 0; i < 3; i++)
            popup.findViewById(R.id.topbar_otp_set_root).performClick();
        assertEquals(!debug, Globals.DEBUG);

        popup.findViewById(R.id.iv_go_test_page).performClick();
        assertEquals(TestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clicks a tab by its text, waits until the row text is on screen, then clicks that row.
     */
    private static void choose(View popup, String tab, String row) {
        TestEnv.find(popup, tab).performClick();
        TestEnv.waitFor(row, () -> TestEnv.shows(popup, row));
        TestEnv.find(popup, row).performClick();
    }

    @Test
    public void testDeviceIsAddedOnCloseAndCleared() {
        View popup = openPopup();
        choose(popup, "设备", "RGB");
        choose(popup, "本地或远程", "本地设备");
        // A tap on the panel's own blank part leaves it open; Back closes it.
        TestEnv.touch(popup, MotionEvent.ACTION_DOWN, popup.getWidth() / 2f, popup.getHeight() - 2);
        TestEnv.touch(popup, MotionEvent.ACTION_UP, popup.getWidth() / 2f, popup.getHeight() - 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(popup.getParent());
        // Back closes the popup, and only then does the chosen device appear in the list and in
        // DeviceManager.
        popup.findViewById(R.id.topbar_otp_back).performClick();
        ListView list = main.findViewById(R.id.device_list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(String.valueOf(list.getAdapter().getItem(0)).startsWith("测试__DT-RGB_HOMEKIT"));
        assertNotNull(DeviceManager.shareInstance().getDeviceById("abcd_DT-RGB_HOMEKIT"));

        popup = openPopup();
        // The clear row empties both DeviceManager and the list once the popup is closed.
        choose(popup, "设备", "清除");
        popup.findViewById(R.id.topbar_otp_back).performClick();
        assertNull(DeviceManager.shareInstance().getDeviceById("abcd_DT-RGB_HOMEKIT"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void deviceDividersFollowTheirPositions() {
        View popup = openPopup();
        TestEnv.find(popup, "设备").performClick();
        TestEnv.waitFor("rows", () -> TestEnv.shows(popup, "Robot"));
        // The row's parent is the RecyclerView whose first item decoration sets the gaps read
        // below.
        RecyclerView devices = (RecyclerView) TestEnv.find(popup, "Robot").getParent();
        List<Integer> heights = new ArrayList<>();
        for (int i = 0; i < devices.getChildCount(); i++) {
            Rect out = new Rect();
            devices.getItemDecorationAt(0).getItemOffsets(out, devices.getChildAt(i), devices, new RecyclerView.State());
            heights.add(out.bottom);
        }
        int ten = ColorUtil.dp2px(10), five = ColorUtil.dp2px(5), one = ColorUtil.dp2px(1);
        // Each entry is the bottom gap under the child at that index; dp2px keeps the check true
        // at any screen density.
        assertEquals(List.of(ten, ten, five, one, one, one, one, one, five, one, ten, five, five, ten), heights);
    }

    @Test
    public void timeZoneConversions() {
        assertEquals("GMT+08:00", TimezoneHelper.getLocTimeZone(480, false));
        // -210 minutes is −3 h 30 min, hence the minus sign with 03:30.
        assertEquals("GMT-03:30", TimezoneHelper.getLocTimeZone(-210, false));
        // With the flag set a bracketed zone id follows; both Kolkata and Calcutta are accepted
        // because zone data may name either.
        assertTrue(TimezoneHelper.getLocTimeZone(330, true).matches("GMT\\+05:30 \\[.*Asia/(Kolkata|Calcutta).*"));

        // The default zone and TIME_OFFSET are restored in finally so later tests see the phone's
        // settings even if an assertion fails.
        TimeZone phone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
            Globals.TIME_OFFSET = 0;
            // With the phone at GMT+2 and a target of +8 h, the result is (2 − 8) h = −6 h in
            // milliseconds.
            assertEquals(-6 * 3600_000L, TimezoneHelper.getBaseTimeOffset(8, 0), 1000);
            Globals.TIME_OFFSET = -60_000;
            // Same zone as the phone gives 0, and the −60000 ms TIME_OFFSET turns it into +60000
            // ms.
            assertEquals(60_000L, TimezoneHelper.getBaseTimeOffset(2, 0), 1000);
            // The same one-minute shift makes the formatted time for +2:00 equal the zone time of
            // GMT+01:59, compared to 16 characters.
            assertEquals(TimezoneHelper.getZoneTimeFromGMT("GMT+01:59").substring(0, 16), TimezoneHelper.getFormatedDateString(2, 0).substring(0, 16));
            assertEquals(2, TimezoneHelper.getLocTimeZone()[0]);
        } finally {
            TimeZone.setDefault(phone);
            Globals.TIME_OFFSET = 0;
        }
    }
}
