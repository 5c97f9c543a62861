/*
 * Builds the share address of this phone's music from the vendor server and the parent activity's
 * share id, and lists the keys of the download-record preferences file as one record per line. The
 * views are looked up in onActivityCreated, and both texts are filled there. resetShareUrl and
 * resetDownloadFrag can be called again later, and each does nothing until its view exists. The
 * record list is rebuilt each time the fragment becomes visible.
 */
package led.am.doit.dohome.Service.Music;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.Map;

import led.am.doit.dohome.Fragment.BaseFragment;
import led.am.doit.dohome.R;
import led.am.doit.dohome.Utilities.Constants;
import led.am.doit.dohome.Utilities.MySpUtil;

/**
 * The download and share page: the share address of this phone's music (from its share id) and
 * the download records. Hosted by MusicActivity.
 */
public class UploadShareFragment extends BaseFragment {
    private MusicActivity parent;
    private TextView mShareUrl;
    private TextView mRecords;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_music_share, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Throws ClassCastException if the host is any other activity. parent supplies the share
        // id and the context for the preferences read.
        parent = (MusicActivity) mActivity;
        mShareUrl = mRootView.findViewById(R.id.share_url);
        mRecords = mRootView.findViewById(R.id.share_download_records);
        resetShareUrl();
        resetDownloadFrag();
    }

    public void resetShareUrl() {
        // A call made before onActivityCreated finds no view and does nothing. The URL is set
        // anyway once the views are found.
        if (mShareUrl != null)
            mShareUrl.setText(Constants.VENDOR_SERVER + "/mobile_app/music_share.php?share_id=" + parent.getShareId());
    }

    public void resetDownloadFrag() {
        if (mRecords == null)
            return;
        StringBuilder sb = new StringBuilder();
        // Only the keys are shown and the values are ignored. They appear in the map's iteration
        // order, which SharedPreferences does not define.
        for (Map.Entry<String, ?> entry : MySpUtil.GetDownLoadFlag(parent).entrySet())
            sb.append(entry.getKey()).append('\n');
        // An empty records file shows the no_download_record string instead of a blank text.
        if (sb.length() == 0)
            mRecords.setText(R.string.no_download_record);
        else
            mRecords.setText(sb);
    }

    @Override
    protected void HandleFragmentVisible(boolean bVisible) {
        // Becoming hidden changes nothing. Becoming visible rereads the file, so records added
        // while hidden appear.
        if (bVisible)
            resetDownloadFrag();
    }
}
