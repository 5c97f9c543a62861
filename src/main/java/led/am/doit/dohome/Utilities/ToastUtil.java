/*
 * Shows short or long toasts from a string or a string resource. showToastInThread moves the short
 * toast onto the activity's UI thread, so background callbacks such as network responses can call
 * it.
 */
package led.am.doit.dohome.Utilities;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void showToastInThread(final Activity activity, final String msg) {
        // runOnUiThread runs the toast at once when already on the UI thread; otherwise it posts
        // the toast to that thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(activity, msg);
            }
        });
    }
}
