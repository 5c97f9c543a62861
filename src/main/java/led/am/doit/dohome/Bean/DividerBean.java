package led.am.doit.dohome.Bean;

/**
 * A divider under a list row: height and insets in px, colour ARGB.
 */
public class DividerBean {
    public final int height;
    public final int color;
    public final int paddingLeft;
    public final int paddingRight;

    public DividerBean(int height, int color, int paddingLeft, int paddingRight) {
        this.height = height;
        this.color = color;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
    }
}
