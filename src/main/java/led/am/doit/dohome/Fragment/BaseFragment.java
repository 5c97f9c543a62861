package led.am.doit.dohome.Fragment;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's pages: keeps the root view and host, and reports each show and hide.
 */
public abstract class BaseFragment extends Fragment {
    protected View mRootView;
    protected FragmentActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        HandleFragmentVisible(!hidden);
    }

    protected abstract void HandleFragmentVisible(boolean bVisible);
}
