package led.am.doit.dohome.Device;

import android.content.Context;

import led.am.doit.dohome.Bean.DeviceBean;

/**
 * A light of a group that takes hex action codes ("80RRGGBB00GG0000"): each is sent as one line.
 */
public class OTPLight extends BaseDevice {
    private final int groupID;

    public OTPLight(DeviceBean bean, int groupID) {
        super(bean);
        this.groupID = groupID;
    }

    public int getGroupID() {
        return groupID;
    }

    /** realTime actions are part of a stream (music), the others single changes. */
    public void doAction(Context context, String action, boolean realTime) {
        sendCommand(action + "\r\n", realTime ? 3 : 1);
    }
}
