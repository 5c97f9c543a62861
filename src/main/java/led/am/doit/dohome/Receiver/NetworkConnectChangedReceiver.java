/*
 * Turns Wi-Fi network-state broadcasts into a callback carrying the connected network's SSID
 * without quotes, for the one listener set through setOnNetworkStateChanged. When a CONNECTED
 * broadcast lacks WifiInfo, one retry runs 3000 ms later on a Handler, reading the SSID through
 * Utils.getWifiSSID with the context saved by the last onReceive. cancelDelayGetSSID drops that
 * pending retry and is package-visible so a manager can call it when unregistering.
 */
package led.am.doit.dohome.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import led.am.doit.dohome.Utilities.Utils;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle b = intent.getExtras();

		// Saved for getSSIDRunnable, which runs after onReceive has returned.
		mContext = context;

		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {

			Parcelable parcelableExtra = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			WifiInfo wifi_info = intent
					.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);

			String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);

			if (parcelableExtra != null) {
				NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
				State state = networkInfo.getState();

				if (state == State.CONNECTED) {
					if (wifi_info == null) {
						System.out
								.println("^^^^> detect wifi SSID null");
						delayGetSSID();
						return;
					}

					String ssid = wifi_info.getSSID();
					System.out.println(ssid);
					if (nwStateInterface != null) {
						// A retry still waiting is dropped first, so getSSIDRunnable does not
						// report the same connection again.
						cancelDelayGetSSID();
						// Strips every double quote, so an SSID reported as "Home" with quotes
						// reaches the listener as Home.
						nwStateInterface.OnNetworkStateChanged(ssid
								.replace("\"", ""));
					}
				}
			}
		}

	}

	// 打印所有的 intent extra 数据
	private String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(WifiManager.EXTRA_WIFI_STATE))
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));

			else
				sb.append("\nkey:" + key + ", value:" + bundle.get(key));
		}

		return sb.toString();
	}

	public interface NetworkStateChanged {
		void OnNetworkStateChanged(String SSID);
	}

	private NetworkStateChanged nwStateInterface;

	public void setOnNetworkStateChanged(NetworkStateChanged listener) {
		nwStateInterface = listener;
	}

	// 判斷 getSSID為空時以非同步處理方式處置
	private Handler delayGetSSIDHandler = null;
	private Context mContext;

	private Runnable getSSIDRunnable = new Runnable() {
		public void run() {
			String ssid = Utils.getWifiSSID(mContext);

			if (ssid != null && nwStateInterface != null) {
				nwStateInterface.OnNetworkStateChanged(ssid.replace("\"", ""));
			}

			// Clearing the handler lets a later broadcast without WifiInfo schedule a new retry; a
			// null SSID is simply not reported.
			NetworkConnectChangedReceiver.this.cancelDelayGetSSID();
		}
	};

	private void delayGetSSID() {
		// While a retry is pending, further calls neither add a second one nor restart the 3000 ms
		// wait.
		if (delayGetSSIDHandler == null) {
			delayGetSSIDHandler = new Handler();
			delayGetSSIDHandler.postDelayed(
					NetworkConnectChangedReceiver.this.getSSIDRunnable, 3000);
		}
	}

	void cancelDelayGetSSID() {
		if (delayGetSSIDHandler != null) {
			delayGetSSIDHandler
					.removeCallbacks(getSSIDRunnable);
			delayGetSSIDHandler.removeCallbacksAndMessages(null);
			this.delayGetSSIDHandler = null;
		}
	}
}
