package led.am.doit.dohome.Activity;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import led.am.doit.dohome.Device.BaseDevice;
import led.am.doit.dohome.R;

/**
 * Base of the app's screens; a screen that controls a light returns it from getDevice().
 */
public class BaseFragmentActivity extends FragmentActivity {

    public BaseDevice getDevice() {
        return null;
    }

    /** The topbar of the layout: its title, and a back arrow that goes back as Back does. */
    protected void initTopbar(CharSequence title) {
        ((TextView) findViewById(R.id.topbar_title)).setText(title);
        findViewById(R.id.topbar_left).setOnClickListener(v -> onBackPressed());
    }

    public boolean isPowerOn() {
        return getDevice() != null && getDevice().isPowerOn();
    }
}
