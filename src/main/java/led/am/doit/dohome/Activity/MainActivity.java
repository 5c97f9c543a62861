package led.am.doit.dohome.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
        TextView add = findViewById(R.id.topbar_right_text);
        add.setText(R.string.add_device);
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(v -> startActivity(new Intent(this, WifiConfigActivity.class)));
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, new DeviceFragment()).commit();
    }
}
