/*
 * Robolectric tests of what the application sets up at start: GlobalApplication's root folder,
 * HTTP clients and crash handler; the language taken from the stored setting or else the system
 * locale; the SSID reports of the Wi-Fi receiver; and the logging of the manifest's push receiver.
 * Results are read through preferences, the main looper and log output gathered by logsOf.
 */
package led.am.doit.dohome;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import led.am.doit.dohome.Global.GlobalApplication;
import led.am.doit.dohome.Global.MyCrashHandler;
import led.am.doit.dohome.Receiver.NetworkReceiverManager;
import led.am.doit.dohome.Utilities.LogUtil;
import led.am.doit.dohome.Utilities.MySpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Robolectric builds the manifest's application class. The first test asserts it is
     * GlobalApplication, so its start-up code has already run.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startCreatesFolderClientsAndCrashHandler() {
        assertTrue(context instanceof GlobalApplication);
        assertTrue(GlobalApplication.getRootDir().isDirectory());
        assertTrue(GlobalApplication.getAbsoluteRootPath().endsWith("WifiMusic/"));
        assertNotNull(GlobalApplication.getOkHttpClient());
        assertNotNull(GlobalApplication.getOkHttpClientForProgress());
        // Start-up is expected to have installed the crash handler as the default handler for
        // uncaught exceptions.
        assertSame(MyCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        List<Throwable> handedOn = new ArrayList<>();
        // A recording handler is made the default before init runs again. The handler found as
        // default afterwards must then pass the crash on to that recorder, exactly once and
        // unchanged.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        MyCrashHandler.getInstance().init(context);
        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(List.of(crash), handedOn);
        // The crash is also logged under the Crash tag, with its message and the handler's fixed
        // text.
        String logs = logsOf(LogUtil.Crash);
        assertTrue(logs.contains("boom"));
        assertTrue(logs.contains("捕获到一次Crash"));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void languageComesFromStoreElseFromSystemLocale() {
        // No language is stored yet, so the zh-rTW qualifier of the test configuration must give
        // Locale.TAIWAN.
        GlobalApplication.changeAppLanguage();
        assertEquals(Locale.TAIWAN, context.getResources().getConfiguration().locale);

        // commit writes synchronously to the default file. The getInt check proves MySpUtil reads
        // the same file, and the test expects index 4 to select Locale.GERMANY.
        context.getSharedPreferences("dohome_config", Context.MODE_PRIVATE).edit().putInt("language", 4).commit();
        assertEquals(4, MySpUtil.getInt(context, "language", 0));
        GlobalApplication.changeAppLanguage();
        assertEquals(Locale.GERMANY, context.getResources().getConfiguration().locale);
    }

    @Test
    public void wifiWatchReportsSsidWithoutQuotesAndRetriesWithoutWifiInfo() {
        NetworkReceiverManager manager = new NetworkReceiverManager(context);
        manager.registerNetworkConnectChangeReceiver();
        List<String> ssids = new ArrayList<>();
        // Every SSID the receiver reports is collected in order.
        manager.getNWRecever().setOnNetworkStateChanged(ssids::add);

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        // The broadcast carries the Wi-Fi info, so the name is reported as soon as the looper
        // runs, with no surrounding quotes.
        context.sendBroadcast(connected().putExtra(WifiManager.EXTRA_WIFI_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Home"), ssids);

        WifiInfo later = ShadowWifiInfo.newInstance();
        shadowOf(later).setSSID("Office");
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(later);
        // This broadcast has no Wi-Fi info. Nothing is reported at once, but within three seconds
        // of looper time the receiver reports the WifiManager's connection info, "Office".
        context.sendBroadcast(connected());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ssids.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("Home", "Office"), ssids);
    }

    @Test
    public void pushReceiverFromManifestLogsIntentsAndBadExtra() {
        // The package and category address each intent to this app, so the receiver declared in
        // the manifest gets it. The extras use the push library's key names.
        context.sendBroadcast(push("cn.jpush.android.intent.REGISTRATION").putExtra("cn.jpush.android.REGISTRATION_ID", "reg-1"));
        context.sendBroadcast(push("cn.jpush.android.intent.MESSAGE_RECEIVED")
                .putExtra("cn.jpush.android.MESSAGE", "hello").putExtra("cn.jpush.android.EXTRA", "not json"));
        context.sendBroadcast(push("cn.jpush.android.intent.CONNECTION").putExtra("cn.jpush.android.CONNECTION_CHANGE", true));
        // Running the main looper delivers all three broadcasts before the logs are read.
        shadowOf(Looper.getMainLooper()).idle();

        String logs = logsOf(LogUtil.JPUSH);
        assertTrue(logs.contains("接收Registration Id : reg-1"));
        assertTrue(logs.contains("Get message extra JSON error!"));
        assertTrue(logs.contains("自定义消息: hello"));
        assertTrue(logs.contains("connected state change to true"));
    }

    private static Intent connected() {
        // Both Wi-Fi broadcasts carry this NetworkInfo in the connected Wi-Fi state.
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo);
    }

    private Intent push(String action) {
        return new Intent(action).addCategory(context.getPackageName()).setPackage(context.getPackageName());
    }

    /**
     * Joins every message logged under the tag, one per line, so a single contains check can
     * search across entries.
     */
    static String logsOf(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            sb.append(item.msg).append('\n');
        return sb.toString();
    }
}
