package led.am.doit.dohome.Utilities;

public class Conversion {

    /** value as upper-case hex, zero-padded on the left to len digits (e.g. 10, 2 gives "0A"). */
    public static String intToHexStr(int value, int len) {
        StringBuilder hex = new StringBuilder(Integer.toHexString(value).toUpperCase());
        while (hex.length() < len)
            hex.insert(0, '0');
        return hex.toString();
    }
}
