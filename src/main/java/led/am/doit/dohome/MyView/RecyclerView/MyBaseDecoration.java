/*
 * Draws row dividers in a RecyclerView, each described by a DividerBean from a pluggable lookup.
 * getItemOffsets reserves the divider's height below each row, and onDraw paints the divider into
 * that strip, inset by its left and right padding. Both go through dividerOf, which gives null (no
 * space, nothing drawn) when no lookup is set or the view has no adapter position.
 */
package led.am.doit.dohome.MyView.RecyclerView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import led.am.doit.dohome.Bean.DividerBean;

/**
 * Draws under each row the divider its lookup gives for the row's position (none for null).
 */
public class MyBaseDecoration extends RecyclerView.ItemDecoration {

    public interface DividerLookup {
        DividerBean getDivider(int position);
    }

    /**
     * Reused for every divider; only its colour is changed per row.
     */
    private final Paint paint = new Paint();
    private DividerLookup lookup;

    public void setDividerLookup(DividerLookup lookup) {
        this.lookup = lookup;
    }

    private DividerBean dividerOf(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        // A view with NO_POSITION is never passed to the lookup, so lookups only see real adapter
        // positions.
        return lookup == null || position == RecyclerView.NO_POSITION ? null : lookup.getDivider(position);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        DividerBean divider = dividerOf(view, parent);
        outRect.set(0, 0, 0, divider == null ? 0 : divider.height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            DividerBean divider = dividerOf(child, parent);
            if (divider == null)
                continue;
            paint.setColor(divider.color);
            // The rectangle starts at the row's bottom and is height pixels tall, matching the
            // bottom offset reserved in getItemOffsets.
            c.drawRect(child.getLeft() + divider.paddingLeft, child.getBottom(),
                    child.getRight() - divider.paddingRight, child.getBottom() + divider.height, paint);
        }
    }
}
