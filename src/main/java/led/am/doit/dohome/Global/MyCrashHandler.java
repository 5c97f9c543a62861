package led.am.doit.dohome.Global;

import android.content.Context;
import android.util.Log;

import led.am.doit.dohome.Utilities.LogUtil;

/**
 * Default handler for uncaught exceptions: logs the crash, runs the app's OutEventExec, then hands
 * the exception on to the handler that was installed before it.
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

    private static MyCrashHandler instance;

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private OutEventExec mOutEventExec;

    public interface OutEventExec {
        void outEventExec();
    }

    private MyCrashHandler() {
    }

    public static synchronized MyCrashHandler getInstance() {
        if (instance == null)
            instance = new MyCrashHandler();
        return instance;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init keeps the handler found the first time, so it never hands on to itself.
        if (current != this)
            mDefaultHandler = current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void setOutEventExec(OutEventExec outEventExec) {
        mOutEventExec = outEventExec;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LogUtil.e(LogUtil.Crash, "Thread " + t.getName() + ": " + Log.getStackTraceString(e));
        if (mOutEventExec != null)
            mOutEventExec.outEventExec();
        if (mDefaultHandler != null)
            mDefaultHandler.uncaughtException(t, e);
    }
}
