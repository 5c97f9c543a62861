package led.am.doit.dohome.Activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import led.am.doit.dohome.Fragment.DeviceFragment;
import led.am.doit.dohome.Global.GlobalApplication;
import led.am.doit.dohome.R;

/**
 * The launcher screen: the list of lights.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored language applies before the first view is inflated.
        GlobalApplication.changeAppLanguage();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((TextView) findViewById(R.id.topbar_title)).setText(R.string.app_name);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, new DeviceFragment()).commit();
    }
}
