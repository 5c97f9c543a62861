package led.am.doit.dohome.Activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import led.am.doit.dohome.R;

/**
 * How to connect a light without the app (bundle "speakerIndex").
 */
public class SpeakerActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaker);
        ((TextView) findViewById(R.id.topbar_title)).setText(R.string.conn_without_app);
        ImageView back = findViewById(R.id.topbar_left);
        back.setImageResource(R.drawable.topbar_back_black);
        back.setOnClickListener(v -> finish());
    }
}
