package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush SDK: the push service is a host this machine lacks. It keeps the debug
 * flag and logs the init; no push connection is made, so no push intents arrive from it.
 */
public class JPushInterface {

    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        if (debugMode)
            Log.d("JPush", "init " + context.getPackageName() + " (stand-in, no push service)");
    }
}
