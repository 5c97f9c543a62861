package led.am.doit.dohome.Utilities;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import led.am.doit.dohome.Bean.UserBean;
import led.am.doit.dohome.Bean.UserColorBean;

/**
 * Stored app data.
 */
public class Storage {
    //登录用户
    public static final String USER_FILE = "User";

    public static void putData(Context context, String file, String key, String value) {
        MySpUtil.putString(context, file, key, value);
    }

    /** null when nothing is stored under the key. */
    public static String getData(Context context, String file, String key) {
        return MySpUtil.getString(context, file, key, null);
    }

    /** The signed-in user (open_id and token in the "User" file), or null. */
    public static UserBean getUser(Context context) {
        String openId = getData(context, USER_FILE, "open_id");
        if (TextUtils.isEmpty(openId))
            return null;
        return new UserBean(openId, getData(context, USER_FILE, "token"));
    }

    /** The colours saved for a light, kept as comma-separated ARGB ints under its id. */
    public static ArrayList<UserColorBean> getUserColors(Context context, String devId) {
        ArrayList<UserColorBean> colors = new ArrayList<>();
        String stored = MySpUtil.getString(context, "UserColors", devId, "");
        if (!TextUtils.isEmpty(stored))
            for (String color : stored.split(","))
                colors.add(new UserColorBean(Integer.parseInt(color)));
        return colors;
    }
}
