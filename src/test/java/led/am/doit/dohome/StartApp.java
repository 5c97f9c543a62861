/*
 * A single Robolectric test runs the app against LightStandIn on loopback in native graphics mode,
 * so drawing a view fills a real bitmap. It waits for a row in MainActivity's device list, dumps
 * that screen, reaches the light's control screen through TestEnv.openLight, taps power, waits
 * until the light records on, and dumps again.
 */
package led.am.doit.dohome;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import led.am.doit.dohome.Activity.MainActivity;
import led.am.doit.dohome.Fragment.DeviceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.LightStandIn;

/**
 * The app's start on this machine (see README): with the light stand-in running on loopback,
 * GlobalApplication, then the launcher MainActivity; prints the texts on screen and saves
 * target/screenshot-main.png, then opens the light's control screen (target/screenshot-control.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestEnv.loopbackWifi();
        // try-with-resources closes the light's sockets and finally stops DeviceFragment's UDP
        // thread, even when a wait times out.
        try (LightStandIn light = new LightStandIn("a1b2c3_DT-WYRGB", "DoHome_A1B2").start()) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView list = main.findViewById(R.id.device_list);
            TestEnv.waitFor("the light", () -> list.getAdapter().getCount() > 0);
            show(main, "main");
            Activity control = TestEnv.openLight(light);
            control.findViewById(R.id.ui4_color_power_btn).performClick();
            // on turns true only when a cmd 5 line with op 1 reaches the light over TCP.
            TestEnv.waitFor("light on", () -> light.on);
            show(control, "control");
        } finally {
            DeviceFragment.stopUdpThread();
        }
    }

    /**
     * Lays the window out at exactly 1080 by 1920 px before drawing; the path is relative to the
     * working directory, FileOutputStream throws if target is missing, and PNG ignores the quality
     * 100.
     */
    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== Screen of " + activity.getClass().getSimpleName() + " ===");
        print(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshot-" + name + ".png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("=== Screenshot: " + out.getAbsolutePath());
    }

    /**
     * Depth first in child order; a view that is not VISIBLE hides its whole subtree, and buttons
     * print too, being TextViews.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
