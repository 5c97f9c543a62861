/*
 * Converts dp to whole pixels by the system display density; for example, 10 dp at density 2.75
 * gives 27.5, which rounds to 28.
 */
package led.am.doit.dohome.Utilities;

import android.content.res.Resources;

public class ColorUtil {

    public static int dp2px(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
