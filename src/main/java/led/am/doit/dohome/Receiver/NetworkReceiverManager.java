package led.am.doit.dohome.Receiver;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public class NetworkReceiverManager {

    private NetworkConnectChangedReceiver receiver = null;
    private Context context = null;

    public NetworkReceiverManager(Context context) {
        this.context = context;
    }

    public void registerNetworkConnectChangeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Every call makes a fresh receiver. A listener set on an earlier one is not carried over.
        receiver = new NetworkConnectChangedReceiver();
        context.registerReceiver(receiver, filter);
    }

    public void deregisterNetworkConnectChangeReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // A pending retry for the network name is dropped with the receiver.
            receiver.cancelDelayGetSSID();
            receiver = null;
        }
    }

    /**
     * This is null until registerNetworkConnectChangeReceiver has run, and again after
     * deregisterNetworkConnectChangeReceiver.
     */
    public NetworkConnectChangedReceiver getNWRecever() {
        return receiver;
    }
}
