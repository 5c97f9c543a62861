/*
 * Wraps a RecyclerView in a focusable PopupWindow to make a drop-down menu. create sets up the
 * list (vertical layout, adapter, item decoration, white background) and builds the window.
 * showPopup then drops it below an anchor view and dismissPopup closes it.
 */
package led.am.doit.dohome.MyView.Popup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import led.am.doit.dohome.Utilities.ColorUtil;

/**
 * A menu: a list dropped down under its anchor.
 */
public class PopupListView {
    private final PopupWindow window;

    private PopupListView(PopupWindow window) {
        this.window = window;
    }

    public static PopupListView create(Context context, RecyclerView list, RecyclerView.Adapter<?> adapter, RecyclerView.ItemDecoration decoration) {
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        list.addItemDecoration(decoration);
        list.setBackgroundColor(Color.WHITE);
        // 220 dp wide and as tall as the rows need; the final true makes the window focusable, so
        // it takes touches and the back key.
        PopupWindow window = new PopupWindow(list, ColorUtil.dp2px(220), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // With the window focusable, a touch outside it dismisses it.
        window.setOutsideTouchable(true);
        return new PopupListView(window);
    }

    public boolean showPopup(View anchor) {
        window.showAsDropDown(anchor);
        // Always reports true.
        return true;
    }

    public void dismissPopup() {
        window.dismiss();
    }
}
