/*
 * A single-line text view that scrolls its text as an endless marquee while setFocused(true) is in
 * effect.
 */
package led.am.doit.dohome.MyView.TextView;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line text that scrolls (marquee) while set focused.
 */
public class FocusTextView extends AppCompatTextView {
    private boolean focused;

    public FocusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee forever.
        setMarqueeRepeatLimit(-1);
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        // The selected state is what starts or stops the marquee here.
        setSelected(focused);
    }

    /**
     * Reports the flag from setFocused, not real input focus.
     */
    @Override
    public boolean isFocused() {
        return focused;
    }
}
