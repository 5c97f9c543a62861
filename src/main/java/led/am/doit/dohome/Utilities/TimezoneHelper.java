package led.am.doit.dohome.Utilities;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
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

    /**
     * The zone of a UTC offset in minutes, e.g. 480 gives "GMT+08:00"; with withZones the ids of
     * the zones at that offset follow.
     */
    public static String getLocTimeZone(int offsetMinutes, boolean withZones) {
        String name = gmtName(offsetMinutes / 60, offsetMinutes % 60);
        if (!withZones)
            return name;
        return name + " " + Arrays.toString(TimeZone.getAvailableIDs(offsetMinutes * 60000));
    }

    /** The current time in a zone given as "GMT+hh:mm". */
    public static String getZoneTimeFromGMT(String gmt) {
        return format(new Date(), TimeZone.getTimeZone(gmt));
    }

    /** The standard time (phone time corrected by Globals.TIME_OFFSET) in zone GMT+hours:minutes. */
    public static String getFormatedDateString(int hours, int minutes) {
        return format(new Date(System.currentTimeMillis() + Globals.TIME_OFFSET), TimeZone.getTimeZone(gmtName(hours, minutes)));
    }

    /** How far the phone's clock, read in its own zone, is ahead of the standard time in zone GMT+hours:minutes, in ms. */
    public static long getBaseTimeOffset(int hours, int minutes) {
        long now = System.currentTimeMillis();
        long phoneWall = now + TimeZone.getDefault().getOffset(now);
        long zoneWall = now + Globals.TIME_OFFSET + (hours * 60L + minutes) * 60000L;
        return phoneWall - zoneWall;
    }

    private static String gmtName(int hours, int minutes) {
        int total = hours * 60 + minutes;
        return String.format(Locale.US, "GMT%c%02d:%02d", total < 0 ? '-' : '+', Math.abs(total) / 60, Math.abs(total) % 60);
    }

    private static String format(Date date, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(zone);
        return f.format(date);
    }
}
