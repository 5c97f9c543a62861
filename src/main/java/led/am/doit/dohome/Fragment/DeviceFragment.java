/*
 * Lists the known lights and keeps discovery running. One static UdpScan is started in onCreate
 * and stopped in onDestroy, with a Timer calling udpSend every 3 s. onPong parses each pong,
 * creates a BaseDevice in DeviceManager for a new id, updates the light's address and local flag,
 * and fires BulbEvent. Between onStart and onStop the fragment listens to BulbEvent and rebuilds
 * its list from DeviceManager on the UI thread. A tap opens the OTP or standard control screen
 * with the light's id.
 */
package led.am.doit.dohome.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import led.am.doit.dohome.Activity.Ui4_DeviceControlActivity;
import led.am.doit.dohome.Activity.Ui4_OTPControlActivity;
import led.am.doit.dohome.Bean.DeviceBean;
import led.am.doit.dohome.Device.BaseDevice;
import led.am.doit.dohome.Device.DeviceManager;
import led.am.doit.dohome.Device.OTPLight;
import led.am.doit.dohome.Event.BulbEvent;
import led.am.doit.dohome.Global.GlobalApplication;
import led.am.doit.dohome.Networking.UdpScan;
import led.am.doit.dohome.R;

/**
 * The list of lights. While the UDP thread runs, lights answering the ping are added to
 * DeviceManager; a tap opens the light's control screen.
 */
public class DeviceFragment extends BaseFragment implements BulbEvent.Listener, AdapterView.OnItemClickListener {
    /**
     * The first ping fires 3000 ms after start, then one every 3000 ms.
     */
    private static final int PING_INTERVAL = 3000;

    /**
     * Static so one scan serves the whole app; the synchronized start and stop keep a second
     * DeviceFragment from starting another.
     */
    private static UdpScan udpScan;
    private static Timer pingTimer;

    private final List<BaseDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static synchronized void startUdpThread() {
        // Already running: a repeated start does nothing.
        if (udpScan != null)
            return;
        udpScan = new UdpScan(GlobalApplication.getContext(), "cmd=ping\r\n", 6091, DeviceFragment::onPong);
        udpScan.start();
        // Captured so the timer keeps pinging the scan it was made for, even after udpScan is
        // cleared.
        final UdpScan scan = udpScan;
        pingTimer = new Timer();
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                scan.udpSend();
            }
        }, PING_INTERVAL, PING_INTERVAL);
    }

    public static synchronized void stopUdpThread() {
        if (udpScan == null)
            return;
        // Stops the pings, then the scan, and clears udpScan so the next start builds a fresh one.
        pingTimer.cancel();
        udpScan.setStop();
        udpScan = null;
    }

    // "cmd=pong&device_id=..&device_key=..&device_name=..&company_id=..&device_type=.."
    private static void onPong(String data) {
        // Read once into a local, so a pong arriving after stopUdpThread sees null and is dropped.
        UdpScan scan = udpScan;
        if (scan == null || !data.startsWith("cmd=pong"))
            return;
        Map<String, String> fields = new HashMap<>();
        // For example, "cmd=pong&device_id=A1&device_name=Lamp" gives {cmd=pong, device_id=A1,
        // device_name=Lamp}. The split limit of 2 keeps any '=' inside a value, and pieces without
        // '=' are skipped.
        for (String item : data.trim().split("&")) {
            String[] kv = item.split("=", 2);
            if (kv.length == 2)
                fields.put(kv[0], kv[1]);
        }
        String devId = fields.get("device_id");
        // A pong without device_id cannot be keyed, so it is ignored.
        if (devId == null)
            return;
        BaseDevice device = DeviceManager.shareInstance().getDeviceById(devId);
        // Only an unknown id creates a light; a known light keeps its state and gets only the new
        // address. Missing or non-numeric company and type become 0 through toInt.
        if (device == null)
            device = DeviceManager.shareInstance().createDevice(new DeviceBean(devId, fields.get("device_name"),
                    fields.get("device_key"), toInt(fields.get("company_id")), toInt(fields.get("device_type"))));
        device.setAddress(scan.getLastAddress());
        device.setLocal(true);
        // Re-sends the stored power state unchanged, which makes every listening list refresh to
        // show the new or updated light.
        BulbEvent.sendRealTimeEvent(devId, device.isPowerOn());
    }

    /**
     * A null or non-numeric field makes parseInt throw NumberFormatException, which becomes 0.
     */
    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startUdpThread();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_device, container, false);
        ListView list = mRootView.findViewById(R.id.device_list);
        list.setEmptyView(mRootView.findViewById(R.id.device_empty));
        adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so a stopped list is not refreshed; the refresh here
        // catches up on anything missed.
        BulbEvent.register(this);
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        BulbEvent.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopUdpThread();
    }

    @Override
    public void onRealTimeEvent(String devId, boolean onOff) {
        // Events arrive on the UDP thread, and the adapter must only be changed on the UI thread.
        mActivity.runOnUiThread(this::refresh);
    }

    public void refresh() {
        // devices mirrors the adapter rows index by index, which lets onItemClick map a position
        // to its light.
        devices.clear();
        devices.addAll(DeviceManager.shareInstance().getDevices());
        adapter.clear();
        for (BaseDevice device : devices)
            adapter.add(device.getDevice_name() + "    " + getString(device.isPowerOn() ? R.string.device_on : R.string.device_off));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseDevice device = devices.get(position);
        Bundle bundle = new Bundle();
        bundle.putString("devId", device.getDevice_id());
        // An OTPLight opens the group control screen; any other light opens the standard one.
        Intent intent = new Intent(mActivity, device instanceof OTPLight ? Ui4_OTPControlActivity.class : Ui4_DeviceControlActivity.class);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    @Override
    protected void HandleFragmentVisible(boolean bVisible) {
        // A list shown again after being hidden refreshes; hiding does nothing.
        if (bVisible)
            refresh();
    }
}
