/*
 * Displays a failed pairing's subtitle, reason and log in three text views. setConfigureState may
 * be called before or after the view exists: the values are kept in fields, and show() writes them
 * whenever a view is present, so onCreateView also shows values set earlier.
 */
package led.am.doit.dohome.Service.Configure;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import led.am.doit.dohome.R;

/**
 * Pairing failed: what failed, why, and the pairing log. The values may arrive before it is shown.
 */
public class ConfigureFailFragment extends Fragment {
    /**
     * Empty until setConfigureState is called.
     */
    private String subTitle = "";
    private String info = "";
    private String logs = "";
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_configure_fail, container, false);
        show();
        return root;
    }

    public void setConfigureState(String subTitle, String info, String logs) {
        this.subTitle = subTitle;
        this.info = info;
        this.logs = logs;
        show();
    }

    private void show() {
        // Before onCreateView the values are only stored.
        if (root == null)
            return;
        ((TextView) root.findViewById(R.id.fail_sub_title)).setText(subTitle);
        ((TextView) root.findViewById(R.id.fail_info)).setText(info);
        ((TextView) root.findViewById(R.id.fail_logs)).setText(logs);
    }
}
