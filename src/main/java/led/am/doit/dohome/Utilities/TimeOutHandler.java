package led.am.doit.dohome.Utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * One progress dialog at a time. It closes by itself after its time-out (then calls the listener)
 * or when dismissed; it can be cancelled with Back only after cancelAfter seconds, if cancelable.
 */
public class TimeOutHandler {

    public interface OnTimeOutListener {
        void onTimeOut();
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static ProgressDialog dialog;
    private static OnTimeOutListener listener;

    public static void ShowProgress(Activity activity, int timeout, long cancelAfter, String msg, OnTimeOutListener l) {
        ShowProgress(activity, timeout, cancelAfter, true, msg, l);
    }

    public static void ShowProgress(Activity activity, int timeout, long cancelAfter, boolean cancelable, String msg, OnTimeOutListener l) {
        dismissProgressImmediately(false);
        final ProgressDialog shown = new ProgressDialog(activity);
        shown.setMessage(msg);
        shown.setCancelable(false);
        shown.show();
        dialog = shown;
        listener = l;
        if (cancelable)
            handler.postDelayed(() -> shown.setCancelable(true), cancelAfter * 1000);
        handler.postDelayed(() -> dismissProgressImmediately(true), timeout * 1000L);
    }

    /** Closes the dialog now; timedOut tells the listener it ran out of time. */
    public static void dismissProgressImmediately(boolean timedOut) {
        handler.removeCallbacksAndMessages(null);
        if (dialog == null)
            return;
        dialog.dismiss();
        dialog = null;
        if (timedOut && listener != null)
            listener.onTimeOut();
    }
}
