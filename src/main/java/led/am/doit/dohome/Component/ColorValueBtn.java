package led.am.doit.dohome.Component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A button filled with the current colour (R, G, B 0-255); its text stays readable on it.
 */
public class ColorValueBtn extends AppCompatTextView {
    private int r, g, b;

    public ColorValueBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
        setBackgroundColor(Color.rgb(r, g, b));
        setTextColor(r * 299 + g * 587 + b * 114 > 128000 ? Color.BLACK : Color.WHITE);
    }

    public int[] getColor() {
        return new int[]{r, g, b};
    }
}
