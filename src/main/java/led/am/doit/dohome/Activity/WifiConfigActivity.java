/*
 * Runs the add-light flow on top of WifiInfoFragment. setRouterInfo stores the router name and
 * password in Globals. goToNextPage(1) then reads the current Wi-Fi BSSID into Globals and starts
 * ConfigureActivity with ssid, password, bssid and an empty bakDevId. setRouterInfo must run
 * before page 1, otherwise the bundle carries whatever Globals last held.
 */
package led.am.doit.dohome.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;

import led.am.doit.dohome.Fragment.WifiInfoFragment;
import led.am.doit.dohome.Global.Globals;
import led.am.doit.dohome.R;
import led.am.doit.dohome.Service.Configure.ConfigureActivity;

/**
 * Adding a light: the router's Wi-Fi details (WifiInfoFragment), then the pairing.
 */
public class WifiConfigActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_config);
        initTopbar(getString(R.string.wifi_config_title));
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.wifi_config_content, new WifiInfoFragment()).commit();
    }

    public void setRouterInfo(String ssid, String pswd) {
        Globals.gSsid = ssid;
        Globals.gPassword = pswd;
    }

    /** Page 1: the pairing with the router details given to setRouterInfo. */
    public void goToNextPage(int page) {
        // Any page other than 1 is ignored.
        if (page != 1)
            return;
        WifiInfo info = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        // Null when the Wi-Fi manager reports no connection info; the bundle then carries a null
        // bssid.
        Globals.gBssid = info == null ? null : info.getBSSID();
        Bundle bundle = new Bundle();
        bundle.putString("ssid", Globals.gSsid);
        bundle.putString("password", Globals.gPassword);
        bundle.putString("bssid", Globals.gBssid);
        // No light is being re-paired, so any light that answers is taken.
        bundle.putString("bakDevId", "");
        startActivity(new Intent(this, ConfigureActivity.class).putExtra("bundle", bundle));
    }
}
