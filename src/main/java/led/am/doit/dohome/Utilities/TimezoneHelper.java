package led.am.doit.dohome.Utilities;

import java.util.TimeZone;

import led.am.doit.dohome.Global.Globals;

public class TimezoneHelper {

    /**
     * Fills Globals.LocTimeZone with the phone's UTC offset now: hours, then the minutes left
     * over, both with the offset's sign (UTC+05:30 gives 5, 30; UTC-03:30 gives -3, -30).
     */
    public static int[] getLocTimeZone() {
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        Globals.LocTimeZone[0] = offsetMinutes / 60;
        Globals.LocTimeZone[1] = offsetMinutes % 60;
        return Globals.LocTimeZone;
    }
}
