package led.am.doit.dohome.Event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import led.am.doit.dohome.Device.BaseDevice;
import led.am.doit.dohome.Device.DeviceManager;

/**
 * Carries a light's on/off state, as the app last set or learned it, to the screens that show it.
 */
public class BulbEvent {

    public interface Listener {
        void onRealTimeEvent(String devId, boolean onOff);
    }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void register(Listener listener) {
        listeners.add(listener);
    }

    public static void unregister(Listener listener) {
        listeners.remove(listener);
    }

    public static void sendRealTimeEvent(String devId, boolean onOff) {
        BaseDevice device = DeviceManager.shareInstance().getDeviceById(devId);
        if (device != null)
            device.setPowerOn(onOff);
        for (Listener listener : listeners)
            listener.onRealTimeEvent(devId, onOff);
    }
}
