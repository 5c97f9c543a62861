/*
 * Wraps SharedPreferences in static get, put and remove calls keyed by file name, opening the
 * named file in private mode on each call. Writes use apply, so the in-memory value changes at
 * once and disk is written in the background. A separate file holds download records, where only
 * which keys exist matters: GetDownLoadFlag returns every entry, ResetDownloadFlags empties the
 * file, and removeDownLoadFlagByKey drops one.
 */
package led.am.doit.dohome.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * SharedPreferences helpers. Calls without a file name use the default file.
 */
public class MySpUtil {

    private static final String DEFAULT_FILE = "dohome_config";
    //下载记录
    private static final String DOWNLOAD_FLAG_FILE = "DownLoadFlag";

    /**
     * getSharedPreferences caches one instance per file name in the process, so reopening on every
     * call is cheap, and all callers share the same object.
     */
    private static SharedPreferences sp(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getInt(context, DEFAULT_FILE, key, defValue);
    }

    public static int getInt(Context context, String file, String key, int defValue) {
        // Returns defValue when the key is absent, and throws ClassCastException if the key was
        // stored as another type.
        return sp(context, file).getInt(key, defValue);
    }

    public static void putInt(Context context, String file, String key, int value) {
        // apply returns immediately, and a read straight after already sees the new value.
        sp(context, file).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return getString(context, DEFAULT_FILE, key, defValue);
    }

    public static String getString(Context context, String file, String key, String defValue) {
        return sp(context, file).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        putString(context, DEFAULT_FILE, key, value);
    }

    public static void putString(Context context, String file, String key, String value) {
        sp(context, file).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String file, String key, boolean defValue) {
        return sp(context, file).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        sp(context, file).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String file, String key, long defValue) {
        return sp(context, file).getLong(key, defValue);
    }

    public static void removeItem(Context context, String key) {
        removeItem(context, DEFAULT_FILE, key);
    }

    public static void removeItem(Context context, String file, String key) {
        sp(context, file).edit().remove(key).apply();
    }

    public static Map<String, ?> GetDownLoadFlag(Context context) {
        // Returns an empty map when the file has no entries; the share page shows that as no
        // download record.
        return sp(context, DOWNLOAD_FLAG_FILE).getAll();
    }

    public static void ResetDownloadFlags(Context context) {
        // Removes every key in the download file only; the default file and other files are
        // untouched.
        sp(context, DOWNLOAD_FLAG_FILE).edit().clear().apply();
    }

    public static void removeDownLoadFlagByKey(Context context, String key) {
        // Uses the general removeItem, so the same apply behaviour holds.
        removeItem(context, DOWNLOAD_FLAG_FILE, key);
    }
}
