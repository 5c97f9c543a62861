package led.am.doit.dohome.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import led.am.doit.dohome.Device.BaseDevice;
import led.am.doit.dohome.Device.DeviceManager;
import led.am.doit.dohome.Fragment.ColorFragment4;
import led.am.doit.dohome.R;

/**
 * Control screen of one light (bundle "devId"), hosting its colour page.
 */
public class Ui4_DeviceControlActivity extends BaseFragmentActivity implements View.OnClickListener {

    protected BaseDevice device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        device = DeviceManager.shareInstance().getDeviceById(bundle.getString("devId"));
        if (device == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_ui4_device_control);
        ((TextView) findViewById(R.id.topbar_title)).setText(device.getDevice_name());
        ImageView back = findViewById(R.id.topbar_left);
        back.setImageResource(R.drawable.topbar_back_black);
        back.setOnClickListener(this);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.ui4_control_content, new ColorFragment4()).commit();
    }

    @Override
    public BaseDevice getDevice() {
        return device;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topbar_left)
            goBack();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void goBack() {
        finish();
    }
}
