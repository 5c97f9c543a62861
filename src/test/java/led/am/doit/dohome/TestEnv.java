package led.am.doit.dohome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import led.am.doit.dohome.Activity.MainActivity;
import led.am.doit.dohome.Activity.Ui4_DeviceControlActivity;
import led.am.doit.dohome.Device.BaseDevice;
import led.am.doit.dohome.Device.DeviceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.LightStandIn;

/** The phone's Wi-Fi under Robolectric, pointed at this machine, and waits for other threads. */
final class TestEnv {

    /** Wi-Fi on loopback: gateway 127.0.0.1, broadcast 127.255.255.255; no light known yet. */
    static void loopbackWifi() {
        for (BaseDevice device : DeviceManager.shareInstance().getDevices())
            DeviceManager.shareInstance().removeDevice(device);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.gateway = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** Connected to the Wi-Fi "ssid" with the phone at the given address. */
    static void wifiConnected(String ssid, String ip) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, Duration.ZERO);
    }

    /** The same, moving the main looper's clock on by step each time. */
    static void waitFor(String what, BooleanSupplier condition, Duration step) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch at (x, y) in the view: the given action. */
    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Whether some visible view under root shows exactly this text. */
    static boolean shows(View root, CharSequence text) {
        return find(root, text) != null;
    }

    /** The visible text view under root that shows exactly this text, or null. */
    static TextView find(View root, CharSequence text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText()))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** From MainActivity's list to the light's control screen, as a user gets there. */
    static Ui4_DeviceControlActivity openLight(LightStandIn light) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.device_list);
        waitFor("the light in the list", () -> list.getAdapter().getCount() > 0
                && String.valueOf(list.getAdapter().getItem(0)).startsWith(light.deviceName));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Ui4_DeviceControlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(light.deviceId, intent.getBundleExtra("bundle").getString("devId"));
        return Robolectric.buildActivity(Ui4_DeviceControlActivity.class, intent).setup().get();
    }

    private TestEnv() {
    }
}
