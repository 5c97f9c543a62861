/*
 * Builds the debug test page on the speaker layout. For each light in DeviceManager's snapshot it
 * writes one line into speaker_tips: the light's id, two spaces, and ON or OFF as last recorded.
 */
package led.am.doit.dohome.Activity;

import android.os.Bundle;
import android.widget.TextView;

import led.am.doit.dohome.Device.BaseDevice;
import led.am.doit.dohome.Device.DeviceManager;
import led.am.doit.dohome.R;

/**
 * The debug test page: the lights the app knows, with their ids and state.
 */
public class TestActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaker);
        initTopbar("Test");
        StringBuilder sb = new StringBuilder();
        // getDevices returns a copy, so lights found while this loop runs do not affect it.
        for (BaseDevice device : DeviceManager.shareInstance().getDevices())
            sb.append(device.getDevice_id()).append("  ").append(device.isPowerOn() ? "ON" : "OFF").append('\n');
        ((TextView) findViewById(R.id.speaker_tips)).setText(sb);
    }
}
