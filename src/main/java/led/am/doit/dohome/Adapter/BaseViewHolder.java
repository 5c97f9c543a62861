/*
 * Wraps one row view of MyBaseAdapter. Each setter finds a view by id, on the row itself or among
 * its children, and sets its text, text colour, background, click listener or selection.
 */
package led.am.doit.dohome.Adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of MyBaseAdapter, with setters for the views of its layout by id.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public View getView(int id) {
        // Returns the root if the id is its own; otherwise searches the children. An id not in the
        // row gives null, so the setters would throw on it.
        return itemView.getId() == id ? itemView : itemView.findViewById(id);
    }

    public void setTextView(int id, String text) {
        ((TextView) getView(id)).setText(text);
    }

    public void setTextViewColor(int id, int color) {
        ((TextView) getView(id)).setTextColor(color);
    }

    public void setViewBackgroundResource(int id, int resId) {
        getView(id).setBackgroundResource(resId);
    }

    public void setClickListener(int id, View.OnClickListener listener) {
        getView(id).setOnClickListener(listener);
    }

    public void setViewSelected(int id, boolean selected) {
        getView(id).setSelected(selected);
    }
}
