package led.am.doit.dohome.Bean;

/**
 * A colour the user saved for a light (ARGB).
 */
public class UserColorBean {
    public final int color;

    public UserColorBean(int color) {
        this.color = color;
    }
}
