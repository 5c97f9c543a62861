package led.am.doit.dohome.Activity;

import android.os.Bundle;

import led.am.doit.dohome.R;

/**
 * How to connect a light without the app (bundle "speakerIndex").
 */
public class SpeakerActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaker);
        initTopbar(getString(R.string.conn_without_app));
    }
}
