/*
 * Shows the end of a successful pairing: it fills the device name and icon from the hosting
 * ConfigureActivity. The home button runs the activity's back handling.
 */
package led.am.doit.dohome.Service.Configure;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import led.am.doit.dohome.R;

/**
 * Pairing done: the light's name and icon, and the way back to the list.
 */
public class ConfigureCompleteFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_configure_complete, container, false);
        // The host must be a ConfigureActivity; any other activity throws ClassCastException here.
        ConfigureActivity activity = (ConfigureActivity) requireActivity();
        ((TextView) root.findViewById(R.id.complete_dev_name)).setText(activity.getDevName());
        ((ImageView) root.findViewById(R.id.complete_dev_icon)).setImageResource(activity.getDevIcon());
        root.findViewById(R.id.complete_home_btn).setOnClickListener(v -> activity.onBackPressed());
        return root;
    }
}
