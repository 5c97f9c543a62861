/*
 * Binds BaseItemBean rows into a menu list. Each row's Key is shown in the test_name view, and a
 * tap on that view sends the row's Id, as an int, to the listener given at construction.
 */
package led.am.doit.dohome.MyView.Popup;

import android.content.Context;
import android.view.View;

import java.util.List;

import led.am.doit.dohome.Adapter.BaseViewHolder;
import led.am.doit.dohome.Adapter.MyBaseAdapter;
import led.am.doit.dohome.Bean.BaseItemBean;
import led.am.doit.dohome.R;

/**
 * Menu rows (the bean's Key); a tap asks the listener to do the row's action (the bean's Id).
 */
public class MyPopupListAdapter extends MyBaseAdapter<BaseItemBean> {

    public interface Listener {
        void doMenuAction(int menuID);
    }

    /**
     * Must not be null: the click handler calls it without a check.
     */
    private final Listener listener;

    public MyPopupListAdapter(Context context, List<BaseItemBean> items, Listener listener) {
        super(R.layout.item_test_dev, context, items, false);
        this.listener = listener;
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, final BaseItemBean item, int position) {
        holder.setTextView(R.id.test_name, item.Key);
        holder.setClickListener(R.id.test_name, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id must be a Number; any other type throws ClassCastException on the tap, and a
                // long value is cut to an int.
                listener.doMenuAction(((Number) item.Id).intValue());
            }
        });
    }
}
