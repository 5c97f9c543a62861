package led.am.doit.dohome.MyView.ViewExpand;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round glow in the given colour; its alpha shows the brightness.
 */
public class MyShadowView extends View {
    private final GradientDrawable glow = new GradientDrawable();

    public MyShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        glow.setShape(GradientDrawable.OVAL);
        setBackground(glow);
    }

    public void setColor(int color) {
        glow.setColor(color);
    }
}
