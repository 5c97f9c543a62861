/*
 * Opens the control screen for the light whose id arrives under "devId" in the intent's "bundle"
 * extra. If DeviceManager does not know that id, the screen closes at once. Otherwise it exposes
 * the light through getDevice for the hosted ColorFragment4. The topbar's music text starts
 * MusicActivity for a result, passing the id and the last music state, and reads the state back
 * when the music screen returns code 100. Back goes through goBack, which finishes the screen.
 */
package led.am.doit.dohome.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import led.am.doit.dohome.Device.BaseDevice;
import led.am.doit.dohome.Device.DeviceManager;
import led.am.doit.dohome.Fragment.ColorFragment4;
import led.am.doit.dohome.R;
import led.am.doit.dohome.Service.Music.MusicActivity;

/**
 * Control screen of one light (bundle "devId"), hosting its colour page; opens its music.
 */
public class Ui4_DeviceControlActivity extends BaseFragmentActivity implements View.OnClickListener {

    private static final int REQUEST_MUSIC = 1;

    /**
     * Set once in onCreate from DeviceManager and returned to hosted pages through getDevice.
     */
    protected BaseDevice device;
    // The music's play state as the music screen last returned it
    private boolean musicState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        device = DeviceManager.shareInstance().getDeviceById(bundle.getString("devId"));
        // The light is unknown to DeviceManager, so the screen finishes before any layout or page
        // is created for it.
        if (device == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_ui4_device_control);
        initTopbar(device.getDevice_name());
        TextView music = findViewById(R.id.topbar_right_text);
        music.setText(R.string.music);
        music.setVisibility(View.VISIBLE);
        music.setOnClickListener(this);
        // Only on a fresh start; after recreation the restored ColorFragment4 is kept rather than
        // a second one added.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.ui4_control_content, new ColorFragment4()).commit();
    }

    @Override
    public BaseDevice getDevice() {
        return device;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topbar_right_text) {
            Bundle bundle = new Bundle();
            bundle.putString("devId", device.getDevice_id());
            bundle.putBoolean("state", musicState);
            startActivityForResult(new Intent(this, MusicActivity.class).putExtra("bundle", bundle), REQUEST_MUSIC);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 100 with data updates the state. Any other return keeps the previous
        // value, which is passed again as "state" the next time music opens.
        if (requestCode == REQUEST_MUSIC && resultCode == 100 && data != null)
            musicState = data.getBooleanExtra("key_music_state", false);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void goBack() {
        finish();
    }
}
