/*
 * A divider lookup that builds one DividerBean from its arguments and returns that same instance
 * for every position, so all rows get an identical divider.
 */
package led.am.doit.dohome.MyView.RecyclerView;

import led.am.doit.dohome.Bean.DividerBean;

/**
 * The same divider under every row.
 */
public class MySimpleDividerLookup implements MyBaseDecoration.DividerLookup {
    private final DividerBean divider;

    public MySimpleDividerLookup(int height, int color, int paddingLeft, int paddingRight) {
        divider = new DividerBean(height, color, paddingLeft, paddingRight);
    }

    @Override
    public DividerBean getDivider(int position) {
        return divider;
    }
}
