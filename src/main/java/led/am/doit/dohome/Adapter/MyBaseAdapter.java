package led.am.doit.dohome.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A list of items shown with one row layout; bindViewHolder fills a row. The list is used live,
 * so callers change it and notify.
 */
public abstract class MyBaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    private final int layoutId;
    private final Context context;
    private final List<T> datas;

    /** The last argument is a display option of the callers; rows bind the same way either way. */
    public MyBaseAdapter(int layoutId, Context context, List<T> datas, boolean option) {
        this.layoutId = layoutId;
        this.context = context;
        this.datas = datas;
    }

    public abstract void bindViewHolder(BaseViewHolder holder, T item, int position);

    public T getItemData(int position) {
        return datas.get(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        bindViewHolder(holder, datas.get(position), position);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }
}
