/*
 * Robolectric tests of adding a light: the Wi-Fi details screen reached from MainActivity, then
 * ConfigureActivity's pairing run against LightStandIn on loopback and VendorServerStandIn,
 * checking the router settings the light received and the binds the vendor recorded. setUp resets
 * the phone's Wi-Fi and the device list, starts both servers and points Constants.VENDOR_SERVER at
 * the vendor, and tearDown closes them. startPairing fills the controller and configuring fields
 * that page, logs and the rest of a pairing test read. Waits go through TestEnv.waitFor, which
 * runs the main looper and can move its clock on by TICK.
 */
package led.am.doit.dohome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.Map;

import led.am.doit.dohome.Activity.MainActivity;
import led.am.doit.dohome.Activity.SpeakerActivity;
import led.am.doit.dohome.Activity.WifiConfigActivity;
import led.am.doit.dohome.Fragment.DeviceFragment;
import led.am.doit.dohome.Global.Globals;
import led.am.doit.dohome.Service.Configure.ConfigureActivity;
import led.am.doit.dohome.Service.Configure.ConfigureCompleteFragment;
import led.am.doit.dohome.Service.Configure.ConfigureFailFragment;
import led.am.doit.dohome.Service.Configure.ConfiguringFragment;
import led.am.doit.dohome.Utilities.Constants;
import led.am.doit.dohome.Utilities.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.LightStandIn;
import standin.VendorServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /**
     * Each poll of TestEnv.waitFor moves the looper clock 500 ms on but sleeps only 20 ms, so
     * delayed pairing steps come due fast; the 10 s limit allows roughly 500 polls, about 250 s of
     * looper time.
     */
    private static final Duration TICK = Duration.ofMillis(500);

    private final Context app = RuntimeEnvironment.getApplication();
    private LightStandIn light;
    private VendorServerStandIn vendor;
    /**
     * JUnit makes a fresh instance per test, so this is null until startPairing runs in that test.
     */
    private ConfiguringFragment configuring;
    private ActivityController<ConfigureActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Removes devices left in DeviceManager by earlier tests and gives the phone a loopback
        // DHCP setup, so the light on this machine is the one the app reaches.
        TestEnv.loopbackWifi();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The light binds UDP 6091 and TCP Constants.DEVICE_CMD_PORT with address reuse, so each
        // test's new light can take the ports the last one closed in tearDown.
        light = new LightStandIn("f0e1d2_DT-WYRGB", "DoHome_F0E1").start();
        vendor = new VendorServerStandIn();
        // Set in every setUp, which undoes the unreachable address bindFailureIsRetriedOnce leaves
        // in this static.
        Constants.VENDOR_SERVER = vendor.url();
    }

    @After
    public void tearDown() {
        DeviceFragment.stopUdpThread();
        light.close();
        vendor.close();
    }

    /**
     * Robolectric only records the intent the top bar click starts, so WifiConfigActivity is built
     * from that same intent and set up.
     */
    private WifiConfigActivity openWifiDetails() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.topbar_right_text).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WifiConfigActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WifiConfigActivity.class, intent).setup().get();
    }

    @Test
    public void wifiDetailsFillSsidAndSavedPasswordThenNext() throws Exception {
        // Wi-Fi and the password saved under the SSID in keyUser must exist before the screen
        // opens, since the fields are checked right after setup.
        TestEnv.wifiConnected("HomeNet", "192.168.1.5");
        Storage.putData(app, "keyUser", "HomeNet", "secret1");
        WifiConfigActivity wifi = openWifiDetails();
        EditText ssid = wifi.findViewById(R.id.ssid_input);
        EditText pswd = wifi.findViewById(R.id.pswd_input);
        assertEquals("HomeNet", ssid.getText().toString());
        assertEquals("secret1", pswd.getText().toString());

        wifi.findViewById(R.id.pswd_visible_btn).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pswd.getInputType());
        wifi.findViewById(R.id.pswd_visible_btn).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pswd.getInputType());

        // An empty password stops at a popup with no activity started; tv_confirm closes it before
        // the next try.
        pswd.setText("");
        wifi.findViewById(R.id.wifi_config_next_btn).performClick();
        View decor = wifi.getWindow().getDecorView();
        assertTrue(TestEnv.shows(decor, wifi.getString(R.string.not_input_password)));
        assertNull(shadowOf(wifi).getNextStartedActivity());
        decor.findViewById(R.id.tv_confirm).performClick();

        // With a password, next saves it under the SSID and starts ConfigureActivity with ssid,
        // password and an empty bakDevId.
        pswd.setText("pw2");
        wifi.findViewById(R.id.wifi_config_next_btn).performClick();
        assertEquals("pw2", Storage.getData(app, "keyUser", "HomeNet"));
        Intent next = shadowOf(wifi).getNextStartedActivity();
        assertEquals(ConfigureActivity.class.getName(), next.getComponent().getClassName());
        Bundle bundle = next.getBundleExtra("bundle");
        assertEquals("HomeNet", bundle.getString("ssid"));
        assertEquals("pw2", bundle.getString("password"));
        assertEquals("", bundle.getString("bakDevId"));

        wifi.findViewById(R.id.conn_without_app_btn).performClick();
        Intent speaker = shadowOf(wifi).getNextStartedActivity();
        assertEquals(SpeakerActivity.class.getName(), speaker.getComponent().getClassName());
        assertEquals(9, speaker.getBundleExtra("bundle").getInt("speakerIndex"));
    }

    @Test
    public void unsuitableWifiShowsItsPopup() throws Exception {
        // Each case pairs an SSID with the string resource name its popup must show, for example
        // Home_5G with wifi_24g_only; the name is looked up with getIdentifier and is the
        // assertion message, so a failure names its case.
        String[][] cases = {{"Home_5G", "wifi_24g_only"}, {"DoHome_1A2B", "hotspot_dohome_is_unsuitable"}, {"", "loc_auth_failed"}};
        for (String[] c : cases) {
            TestEnv.wifiConnected(c[0], "192.168.1.5");
            WifiConfigActivity wifi = openWifiDetails();
            String text = wifi.getString(wifi.getResources().getIdentifier(c[1], "string", wifi.getPackageName()));
            assertTrue(c[1], TestEnv.shows(wifi.getWindow().getDecorView(), text));
        }
    }

    /**
     * The password holds a quote and a backslash, checked later in light.router, so they must
     * survive the cmd 16 JSON. It waits with the clock still until the configuring page shows,
     * then keeps it in configuring.
     */
    private ConfigureActivity startPairing(String phoneIp) throws Exception {
        TestEnv.wifiConnected("HomeNet", phoneIp);
        Bundle bundle = new Bundle();
        bundle.putString("ssid", "HomeNet");
        bundle.putString("password", "p\"w\\");
        bundle.putString("bakDevId", "");
        controller = Robolectric.buildActivity(ConfigureActivity.class, new Intent().putExtra("bundle", bundle)).setup();
        ConfigureActivity pairing = controller.get();
        pairing.ShowLog = true;
        TestEnv.waitFor("pairing page", () -> page(pairing) instanceof ConfiguringFragment);
        configuring = (ConfiguringFragment) page(pairing);
        return pairing;
    }

    private static Fragment page(ConfigureActivity pairing) {
        return pairing.getSupportFragmentManager().findFragmentById(R.id.configure_content);
    }

    /**
     * The argument is unused; the text comes from the page kept by the last startPairing.
     */
    private String logs(ConfigureActivity pairing) {
        return configuring.getLogs();
    }

    /**
     * Without open_id and token in USER_FILE the run skips the bind, as
     * pairingWithoutUserSkipsTheBind expects.
     */
    private void signIn() {
        Storage.putData(app, Storage.USER_FILE, "open_id", "u1");
        Storage.putData(app, Storage.USER_FILE, "token", "t1");
    }

    @Test
    public void pairingRunsFiveStepsToComplete() throws Exception {
        signIn();
        ConfigureActivity pairing = startPairing("192.168.4.2");
        TestEnv.waitFor("complete", () -> page(pairing) instanceof ConfigureCompleteFragment, TICK);

        assertEquals("HomeNet", light.router.getString("ssid"));
        assertEquals("p\"w\\", light.router.getString("pass"));
        // tz must be the first entry of Globals.LocTimeZone.
        assertEquals(Globals.LocTimeZone[0], light.router.getInt("tz"));
        // Exactly one bind, carrying the signed-in open_id and the id and name from the light's
        // pong.
        assertEquals(1, vendor.binds.size());
        Map<String, String> bind = vendor.binds.get(0);
        assertEquals("u1", bind.get("open_id"));
        assertEquals(light.deviceId, bind.get("device_id"));
        assertEquals(light.deviceName, bind.get("device_name"));
        String log = logs(pairing);
        // The missing step is the assertion message.
        for (String step : new String[]{"step1", "step2", "step3", "step4", "step5", pairing.getString(R.string.add_dev_ok)})
            assertTrue(step, log.contains(step));
        View shown = page(pairing).getView();
        assertEquals(light.deviceName, ((TextView) shown.findViewById(R.id.complete_dev_name)).getText().toString());
        shown.findViewById(R.id.complete_home_btn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(pairing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pairingWithoutUserSkipsTheBind() throws Exception {
        ConfigureActivity pairing = startPairing("192.168.4.2");
        TestEnv.waitFor("complete", () -> page(pairing) instanceof ConfigureCompleteFragment, TICK);
        assertTrue(logs(pairing).contains(pairing.getString(R.string.load_error)));
        assertTrue(vendor.binds.isEmpty());
    }

    @Test
    public void pairingWithoutLightAddressFailsWithLogs() throws Exception {
        ConfigureActivity pairing = startPairing("192.168.1.5");
        TestEnv.waitFor("fail page", () -> page(pairing) instanceof ConfigureFailFragment, TICK);
        View shown = page(pairing).getView();
        assertEquals(pairing.getString(R.string.not_get_ip), ((TextView) shown.findViewById(R.id.fail_info)).getText().toString());
        assertTrue(((TextView) shown.findViewById(R.id.fail_logs)).getText().toString().contains("step1"));
        assertNull(light.router);
    }

    @Test
    public void bindFailureIsRetriedOnce() throws Exception {
        signIn();
        vendor.close();
        // Nothing of this test listens on loopback port 9, so every bind call fails.
        Constants.VENDOR_SERVER = "http://127.0.0.1:9";
        ConfigureActivity pairing = startPairing("192.168.4.2");
        TestEnv.waitFor("fail page", () -> page(pairing) instanceof ConfigureFailFragment, TICK);
        assertEquals(pairing.getString(R.string.bind_failed), ((TextView) page(pairing).getView().findViewById(R.id.fail_sub_title)).getText().toString());
        String log = logs(pairing);
        assertTrue(log, log.contains(pairing.getString(R.string.rebind_later)));
        // First and last index agree, so rebind_later appears once, a single retry, and
        // bind_failed follows it.
        assertEquals(log.indexOf(pairing.getString(R.string.rebind_later)), log.lastIndexOf(pairing.getString(R.string.rebind_later)));
        assertTrue(log.indexOf(pairing.getString(R.string.bind_failed)) > log.indexOf(pairing.getString(R.string.rebind_later)));
    }

    @Test
    public void leavingDuringPairingStopsItsWork() throws Exception {
        light.close(); // nothing answers on the light's port, so step 2 keeps trying
        ConfigureActivity pairing = startPairing("192.168.4.2");
        TestEnv.waitFor("step2", () -> logs(pairing).contains("step2"), TICK);
        controller.destroy();
        // For 4 s of real time the looper keeps running at 500 ms per 20 ms poll, about 100 s of
        // looper clock; the test passes if the destroyed activity's leftover work runs through
        // without error.
        long end = System.currentTimeMillis() + 4000;
        TestEnv.waitFor("the socket's tries", () -> System.currentTimeMillis() > end, TICK);
    }

    @Test
    public void wrongSsidAfterStep3AsksAndCancelFails() throws Exception {
        ConfigureActivity pairing = startPairing("192.168.4.2");
        // Once the light is found its announcements stop being heard, so nothing else moves the state.
        TestEnv.waitFor("step4", () -> logs(pairing).contains("step4"), TICK);
        WifiInfo other = ShadowWifiInfo.newInstance();
        shadowOf(other).setSSID("Neighbour");
        pairing.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED))
                .putExtra(WifiManager.EXTRA_WIFI_INFO, other));
        // Waits with the clock still for wrong_ssid, a colon and the new SSID; cancelling must end
        // on the fail page with user_cancel_pairing.
        TestEnv.waitFor("popup", () -> TestEnv.shows(pairing.getWindow().getDecorView(), pairing.getString(R.string.wrong_ssid) + ":Neighbour"));
        pairing.getWindow().getDecorView().findViewById(R.id.tv_cancel).performClick();
        TestEnv.waitFor("fail page", () -> page(pairing) instanceof ConfigureFailFragment, TICK);
        assertEquals(pairing.getString(R.string.user_cancel_pairing),
                ((TextView) page(pairing).getView().findViewById(R.id.fail_info)).getText().toString());
    }

    @Test
    public void pongsOfOtherDevicesAreIgnored() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("bakDevId", "abc");
        // Only created, with just bakDevId abc; UDP lines go to onReceiveUdpDatas directly.
        ConfigureActivity pairing = Robolectric.buildActivity(ConfigureActivity.class,
                new Intent().putExtra("bundle", bundle)).create().get();
        // A pong from zzz and a ping from abc leave the device unset; only a pong with abc sets id
        // and name, and _DT-PLUG gives the plug icon.
        pairing.onReceiveUdpDatas("cmd=pong&device_id=zzz&device_name=Other\r\n");
        pairing.onReceiveUdpDatas("cmd=ping&device_id=abc\r\n");
        assertNull(pairing.getDevId());
        pairing.onReceiveUdpDatas("cmd=pong&device_id=abc&device_key=k&device_name=Lamp&compandy_id=7&device_type=_DT-PLUG\r\n");
        assertEquals("abc", pairing.getDevId());
        assertEquals("Lamp", pairing.getDevName());
        assertEquals(R.drawable.ui4_plug, pairing.getDevIcon());
    }
}
