package led.am.doit.dohome.Activity;

import androidx.fragment.app.FragmentActivity;

import led.am.doit.dohome.Device.BaseDevice;

/**
 * Base of the app's screens; a screen that controls a light returns it from getDevice().
 */
public class BaseFragmentActivity extends FragmentActivity {

    public BaseDevice getDevice() {
        return null;
    }

    public boolean isPowerOn() {
        return getDevice() != null && getDevice().isPowerOn();
    }
}
