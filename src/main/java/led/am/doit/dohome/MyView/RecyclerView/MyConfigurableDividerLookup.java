package led.am.doit.dohome.MyView.RecyclerView;

import java.util.List;

import led.am.doit.dohome.Bean.DividerBean;

/**
 * One divider per row, by position; rows past the list get none.
 */
public class MyConfigurableDividerLookup implements MyBaseDecoration.DividerLookup {
    private final List<DividerBean> dividers;

    public MyConfigurableDividerLookup(List<DividerBean> dividers) {
        this.dividers = dividers;
    }

    @Override
    public DividerBean getDivider(int position) {
        return position < dividers.size() ? dividers.get(position) : null;
    }
}
