/*
 * Shows the launcher screen of lights. It applies the stored language, fills the topbar with the
 * app name and an add button that opens WifiConfigActivity, and hosts DeviceFragment in
 * main_content. Three taps on the title within 500 ms open DebugSettingPopup, whose callback tries
 * to add a light and then refreshes the hosted DeviceFragment.
 */
package led.am.doit.dohome.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lxj.xpopup.XPopup;

import led.am.doit.dohome.Fragment.DeviceFragment;
import led.am.doit.dohome.Global.GlobalApplication;
import led.am.doit.dohome.MyView.Popup.DebugSettingPopup;
import led.am.doit.dohome.R;

/**
 * The launcher screen: the list of lights.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Up-times of the last three title taps, oldest first; a slot stays zero until that many taps
     * have been recorded.
     */
    long[] mHits = new long[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored language applies before the first view is inflated.
        GlobalApplication.changeAppLanguage();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TextView title = findViewById(R.id.topbar_title);
        title.setText(R.string.app_name);
        title.setOnClickListener(v -> doMultiClickTask());
        findViewById(R.id.topbar_left).setVisibility(View.INVISIBLE);
        TextView add = findViewById(R.id.topbar_right_text);
        add.setText(R.string.add_device);
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(v -> startActivity(new Intent(this, WifiConfigActivity.class)));
        // Only on a fresh start: after recreation the fragment manager restores the DeviceFragment
        // already added, and adding another would stack a second list.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, new DeviceFragment()).commit();
    }

    // Three quick taps on the title open the debug settings
    private void doMultiClickTask() {
        // Shifts the taps left, dropping the oldest, then records this tap last. For example, taps
        // at 1000, 1200 and 1400 ms leave mHits[0]=1000, which is at least 1400-500, so the popup
        // opens.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
            // Cleared so a fourth quick tap starts a new count instead of opening the popup again.
            mHits = new long[3];
            // The one-element array lets the lambda reach the popup it is passed to, because the
            // popup is assigned only after the lambda is built.
            final DebugSettingPopup[] popup = new DebugSettingPopup[1];
            popup[0] = new DebugSettingPopup(this, v -> {
                popup[0].tryToAddDevice();
                ((DeviceFragment) getSupportFragmentManager().findFragmentById(R.id.main_content)).refresh();
            });
            new XPopup.Builder(this).asCustom(popup[0]).show();
        }
    }
}
