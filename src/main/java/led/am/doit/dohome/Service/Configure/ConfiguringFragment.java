/*
 * Shows pairing progress as a bar, a whole-number percentage and a growing log of step messages.
 * addConfigureState and setPercent update fields and then redraw. show() skips the views until
 * onCreateView has found them, then renders everything stored so far, so updates sent earlier are
 * not lost.
 */
package led.am.doit.dohome.Service.Configure;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import led.am.doit.dohome.R;

/**
 * Pairing in progress: the percentage and the log of the steps.
 */
public class ConfiguringFragment extends Fragment {
    /**
     * Kept across view recreation; each addConfigureState adds one line.
     */
    private final StringBuilder logs = new StringBuilder();
    private float percent;
    private ProgressBar progressBar;
    private TextView percentView;
    private TextView logView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_configuring, container, false);
        progressBar = root.findViewById(R.id.configuring_progress);
        percentView = root.findViewById(R.id.configuring_percent);
        logView = root.findViewById(R.id.configuring_logs);
        show();
        return root;
    }

    public void addConfigureState(String state) {
        logs.append(state).append('\n');
        show();
    }

    public void setPercent(float percent) {
        this.percent = percent;
        show();
    }

    public String getLogs() {
        return logs.toString();
    }

    private void show() {
        // logView is looked up last in onCreateView, so once it is set all three views exist.
        if (logView == null)
            return;
        // The float is truncated, so 49.9 shows as 49 on the bar and as 49% in the label.
        progressBar.setProgress((int) percent);
        percentView.setText((int) percent + "%");
        logView.setText(logs);
    }
}
