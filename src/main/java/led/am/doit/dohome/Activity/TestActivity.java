package led.am.doit.dohome.Activity;

import android.os.Bundle;
import android.widget.ImageView;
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
        ((TextView) findViewById(R.id.topbar_title)).setText("Test");
        ImageView back = findViewById(R.id.topbar_left);
        back.setImageResource(R.drawable.topbar_back_black);
        back.setOnClickListener(v -> finish());
        StringBuilder sb = new StringBuilder();
        for (BaseDevice device : DeviceManager.shareInstance().getDevices())
            sb.append(device.getDevice_id()).append("  ").append(device.isPowerOn() ? "ON" : "OFF").append('\n');
        ((TextView) findViewById(R.id.speaker_tips)).setText(sb);
    }
}
