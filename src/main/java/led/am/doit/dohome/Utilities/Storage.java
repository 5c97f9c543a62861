package led.am.doit.dohome.Utilities;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import led.am.doit.dohome.Bean.UserColorBean;

/**
 * Stored app data.
 */
public class Storage {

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
