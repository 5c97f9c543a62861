/*
 * Sends error logging through e, which writes to Android's error log under the caller's tag, and
 * holds the tag strings callers pass in.
 */
package led.am.doit.dohome.Utilities;

import android.util.Log;

/**
 * Log switch and tags. Nothing is written while DEBUG is off.
 */
public class LogUtil {

    /**
     * A public, non-final static, so setting it to false at runtime silences every later call to
     * e.
     */
    public static boolean DEBUG = true;
    //跟踪的设备ID
    public static String TraceDevID = "";

    public static final String Crash = "Crash";
    public static final String JPUSH = "JPUSH";
    public static final String CMD = "CMD";
    public static final String ALPHA = "ALPHA";
    public static final String MusicState = "MusicState";
    public static final String Music = "Music";
    public static final String OTP = "OTP";
    public static final String Mic = "Mic";
    public static final String P = "P";

    public static void e(String tag, String msg) {
        if (DEBUG)
            Log.e(tag, msg);
    }
}
