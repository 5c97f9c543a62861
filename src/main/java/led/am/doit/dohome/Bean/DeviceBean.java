package led.am.doit.dohome.Bean;

/**
 * A light as it announces itself in its pong: id, name, key, company and type.
 */
public class DeviceBean {
    private final String deviceId;
    private final String deviceName;
    private final String deviceKey;
    private final int companyId;
    private final int deviceType;

    public DeviceBean(String deviceId, String deviceName, String deviceKey, int companyId, int deviceType) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceKey = deviceKey;
        this.companyId = companyId;
        this.deviceType = deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
