/*
 * Keeps the single registry of known lights, keyed by device id. The LinkedHashMap keeps iteration
 * in first-seen order. Every method locks the manager, because the UDP pong handler and the UI
 * both use it.
 */
package led.am.doit.dohome.Device;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import led.am.doit.dohome.Bean.DeviceBean;

/**
 * The lights the app knows, by id, in the order they were found.
 */
public class DeviceManager {
    private static final DeviceManager instance = new DeviceManager();

    private final Map<String, BaseDevice> devices = new LinkedHashMap<>();

    public static DeviceManager shareInstance() {
        return instance;
    }

    public synchronized BaseDevice getDeviceById(String devId) {
        return devices.get(devId);
    }

    public synchronized BaseDevice createDevice(DeviceBean bean) {
        BaseDevice device = new BaseDevice(bean);
        // A repeated id replaces the old BaseDevice with the new one but keeps the entry's
        // original position in the order.
        devices.put(bean.getDeviceId(), device);
        return device;
    }

    public synchronized void removeDevice(BaseDevice device) {
        if (device != null)
            devices.remove(device.getDevice_id());
    }

    public synchronized List<BaseDevice> getDevices() {
        // Returns a copy, so callers can iterate it while lights are being added or removed.
        return new ArrayList<>(devices.values());
    }
}
