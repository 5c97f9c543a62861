/*
 * Process-wide setup, run once when the app starts. attachBaseContext enables multidex before
 * onCreate runs. onCreate first stores the application context and prepares the storage root
 * folder that the static getters expose, then starts the third-party SDKs and registers a crash
 * handler that calls back into outEventExec. Finally it builds two shared HTTP clients. The static
 * getters return null until onCreate has run.
 */
package led.am.doit.dohome.Global;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.util.DisplayMetrics;

import androidx.multidex.MultiDex;

import cn.jpush.android.api.JPushInterface;

import com.antfortune.freeline.FreelineCore;
import com.facebook.FacebookSdk;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import led.am.doit.dohome.Utilities.LogUtil;
import led.am.doit.dohome.Utilities.MySpUtil;

import me.jessyan.progressmanager.ProgressManager;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class GlobalApplication extends Application implements MyCrashHandler.OutEventExec {
    /**
     * Application context saved for static callers such as changeAppLanguage, which fails with a
     * NullPointerException if it runs before onCreate.
     */
    private static Context context;

    private static File mRootDir;

    private static OkHttpClient mOkHttpClientForProgress;
    private static OkHttpClient mOkHttpClient;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        initRootPath(this);

        FreelineCore.init(this);

        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.sdkInitialize(getApplicationContext());

        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        MyCrashHandler crashHandler = MyCrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(this);
        crashHandler.setOutEventExec(this);

        // This client is built through ProgressManager so upload and download progress can be
        // observed. The plain client below is used when no progress is needed.
        mOkHttpClientForProgress = ProgressManager.getInstance().with(new OkHttpClient.Builder())
                .build();

        mOkHttpClient = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 1, TimeUnit.MINUTES))
                .build();
    }


    @Override
    public void outEventExec() {
        LogUtil.e(LogUtil.Crash, "=== 捕获到一次Crash 发生 ####################################");
    }


    /**
     * 根据保存的语言设置更新应用语言
     */
    public static void changeAppLanguage(){
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        /**
         * 0：英文
         * 1：简体中文
         * 2：繁體中文
         * 3：日本語 (Japanese)
         * 4：Deutsch
         */
        int curLanguage;
        // The fallback language comes from the current locale. For example, zh_CN gives 1, zh_TW
        // or zh_HK gives 2, and any other language gives 0.
        if (config.locale.getLanguage().equals("zh")){
            if (config.locale.getCountry().equals("CN"))
                curLanguage = 1;
            else
                curLanguage = 2;

        } else{
            // 默认英文
            curLanguage = 0;
        }

        // A stored "language" value takes priority over that fallback. Stored values outside 0 to
        // 4 fall through to simplified Chinese.
        int language = MySpUtil.getInt(context, "language", curLanguage);
        switch (language){
            case 0:
                config.locale = Locale.ENGLISH;
                break;
            case 1:
                config.locale = Locale.CHINA;
                break;
            case 2:
                config.locale = Locale.TAIWAN;
                break;
            case 3:
                config.locale = Locale.JAPANESE;
                break;
            case 4:
                config.locale = Locale.GERMANY;
                break;

            default:
                config.locale = Locale.CHINA;
                break;
        }
        // Updates the shared Resources, so strings loaded afterwards use the new locale. Views
        // already on screen keep their current text.
        resources.updateConfiguration(config, dm);
    }


    public static Context getContext() {
        return context;
    }


    /**
     * 获取APP的根目录
     * @return 根目录地址
     */
    public static File getRootDir() {
        return mRootDir;
    }


    public static String getAbsoluteRootPath() {
        // Adds a trailing separator so callers can append a file name directly. Throws if onCreate
        // has not yet set mRootDir.
        return mRootDir.getAbsolutePath() + File.separator;
    }


    public static OkHttpClient getOkHttpClientForProgress() {
        return mOkHttpClientForProgress;
    }

    public static OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }


    private void initRootPath(Context context) {
        // Returns early when the path is already set, so the folder is resolved and created only
        // once per process.
        if (mRootDir != null) {
            return;
        }

        mRootDir = Environment.getExternalStorageDirectory();

        // 生成app目录
        mRootDir = new File(mRootDir, "WifiMusic/");
        createFolder(mRootDir);
    }


    /**
     * Returns true when the directory exists or was just created. A regular file with the same
     * name is deleted first. If that delete fails, mkdirs fails too and the method returns false.
     */
    public static boolean createFolder(File path) {
        if (path.exists()) {
            if (!path.isDirectory()) {
                // 不存在目录，但存在同名文件，需要删除。
                path.delete();

            } else {
                // 存在目录，直接返回。
                return true;
            }
        }
        return path.mkdirs();
    }
}
