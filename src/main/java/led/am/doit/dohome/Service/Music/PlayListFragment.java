/*
 * Shows the local music playlist as a one-column RecyclerView, with a mini player bar (album
 * image, title, artist, ring progress, elapsed/total time, play/pause and next). LoadLocalMusic
 * asks MusicMediaManager to load tracks, and onLoadMusicComplish rebuilds mDatas and refreshes the
 * adapter. Row taps change the queue index in MusicMediaManager and ask the host MusicActivity to
 * play. The activity then calls onMusicPrepared, setPlayPreOrNextState and setPlayProgress so the
 * Selected flags and mini player follow playback. onActivityCreated must run first, because every
 * update method uses views and fields it sets.
 */
package led.am.doit.dohome.Service.Music;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import led.am.doit.dohome.Adapter.BaseViewHolder;
import led.am.doit.dohome.Adapter.MyBaseAdapter;
import led.am.doit.dohome.Bean.BaseItemBean;
import led.am.doit.dohome.Bean.DividerBean;
import led.am.doit.dohome.Fragment.BaseFragment;
import led.am.doit.dohome.Global.GlobalApplication;
import led.am.doit.dohome.Global.Globals;
import led.am.doit.dohome.MyView.RecyclerView.MyBaseDecoration;
import led.am.doit.dohome.MyView.RecyclerView.MySimpleDividerLookup;
import led.am.doit.dohome.MyView.TextView.FocusTextView;
import led.am.doit.dohome.R;
import led.am.doit.dohome.Utilities.ColorUtil;
import led.am.doit.dohome.Utilities.LocalTrack;
import led.am.doit.dohome.Utilities.LogUtil;
import led.am.doit.dohome.Utilities.MySpUtil;
import led.am.doit.dohome.Utilities.TimeOutHandler;
import led.am.doit.dohome.Utilities.ToastUtil;

import org.jetbrains.annotations.NotNull;

public class PlayListFragment extends BaseFragment implements View.OnClickListener, MusicMediaManager.MusicScanListener {

    /**
     * Rows of the playlist. Text holds the file path, Key the title, Value the artist, Params[0]
     * the track id, and Selected marks the queue index. The fragment refreshes the list by
     * changing this list and then notifying mAdapter.
     */
    private ArrayList<BaseItemBean> mDatas = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private ArrayList<DividerBean> mDividers;

    private FocusTextView mMusicName, mArtistName;
    private CircleImageView mMusicImage;
    private ColorfulRingProgressView mPlayProgress;
    private TextView mPlayduration;
    private ImageView mPlayOrPause, mPlayNext;

    /**
     * Host activity, cast in onActivityCreated. All playback actions (Play, PlayOrPause,
     * PlayNextMusic) go through it.
     */
    private MusicActivity parent;
    private MyBaseAdapter<BaseItemBean> mAdapter;

    /**
     * Optional. The shown code calls only onItemClick, passing the clicked row's Id.
     */
    private Listener mListener = null;

    /**
     * Returns null until initMiniPlayer has run.
     */
    public View getPlayOrPauseBtn() {
        return mPlayOrPause;
    }

    public void setPlayOrPauseSelected(boolean isSelected) {
        mPlayOrPause.setSelected(isSelected);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout params are not resolved against
        // container.
        mRootView = inflater.inflate(R.layout.fragment_music_playlist, null);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before initRecyclerView, which uses parent as the Context for the layout
        // manager and adapter.
        parent = (MusicActivity) mActivity;

        mRootView.findViewById(R.id.layout_music_wifi_upload).setOnClickListener(this);

        initRecyclerView();

        initMiniPlayer();
    }

    private void initMiniPlayer() {
        mMusicImage = mRootView.findViewById(R.id.civ_music_album_pic);
        mPlayProgress = mRootView.findViewById(R.id.rpv_music_play_progress);
        mPlayduration = mRootView.findViewById(R.id.tv_play_duration);
        mMusicName = mRootView.findViewById(R.id.tv_music_name);
        mArtistName = mRootView.findViewById(R.id.tv_artist_name);
        mPlayOrPause = mRootView.findViewById(R.id.iv_music_play_or_pause);
        mPlayNext = mRootView.findViewById(R.id.iv_music_play_next);

        mPlayNext.setOnClickListener(this);
        mPlayOrPause.setOnClickListener(this);
        mMusicImage.setOnClickListener(this);
    }

    private void initRecyclerView() {
        mRecyclerView = mRootView.findViewById(R.id.rv_music_playlist);
        // A span count of 1 makes the grid a single-column list.
        mLayoutManager = new GridLayoutManager(parent, 1);
        mAdapter = new MyBaseAdapter<BaseItemBean>(R.layout.item_music_playlist, parent, mDatas, true) {

            // Binds one row. The index is shown 1-based (pos 0 shows "1"), and the bean's Selected
            // flag drives the selected state of every text view, so rebinding alone restores the
            // highlight.
            public void bindViewHolder(final BaseViewHolder holder, final BaseItemBean itemBean, final int pos) {
                FocusTextView musicPath = (FocusTextView) holder.getView(R.id.playlist_path);
                musicPath.setText(itemBean.Text);
                musicPath.setFocused(itemBean.Selected);
                musicPath.setSelected(itemBean.Selected);

                holder.setViewSelected(R.id.playlist_index, itemBean.Selected);
                holder.setViewSelected(R.id.playlist_name, itemBean.Selected);
                holder.setViewSelected(R.id.playlist_artist, itemBean.Selected);

                holder.setTextView(R.id.playlist_index, (pos + 1) + "");
                holder.setTextView(R.id.playlist_name, itemBean.Key);
                holder.setTextView(R.id.playlist_artist, itemBean.Value);

                // pos is captured when the row is bound. Tapping the row that is already the queue
                // index only toggles play/pause. Any other row moves the selection there and
                // starts playback.
                holder.setClickListener(R.id.playlist_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentIndex = MusicMediaManager.getQueueIndex();
                        if (currentIndex == pos) {
                            parent.PlayOrPause(mPlayOrPause);
                        } else {
                            itemBean.Selected = true;
                            holder.setViewSelected(R.id.playlist_root, true);
                            holder.setViewSelected(R.id.playlist_index, true);
                            holder.setViewSelected(R.id.playlist_name, true);
                            holder.setViewSelected(R.id.playlist_artist, true);
                            MusicMediaManager.setQueueIndex(pos);
                            // Clears the old bean's flag so that a later rebind of that row draws
                            // it unselected.
                            mAdapter.getItemData(currentIndex).Selected = false;
                            // The previously selected row.
                            BaseViewHolder lastHolder = (BaseViewHolder) mRecyclerView
                                    .findViewHolderForAdapterPosition(currentIndex);
                            // The old row's holder is null when the row is off screen. A full
                            // refresh then rebinds from the flags instead.
                            if (lastHolder != null) {
                                lastHolder.setViewSelected(R.id.playlist_root, false);
                                lastHolder.setViewSelected(R.id.playlist_index, false);
                                lastHolder.setViewSelected(R.id.playlist_name, false);
                                lastHolder.setViewSelected(R.id.playlist_artist, false);
                            } else {
                                notifyDataSetChanged();
                            }
                            parent.Play(mPlayOrPause);
                        }

                        // Runs for both branches, after the play or toggle request.
                        if (mListener != null) {
                            mListener.onItemClick((Integer) itemBean.Id);
                        }
                    }
                });

                // The current queue track cannot be deleted; the user gets a toast instead. Any
                // other track first needs the confirmation dialog.
                holder.setClickListener(R.id.playlist_remove, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MusicMediaManager.getQueueIndex() == pos) {
                            ToastUtil.showToast(parent, R.string.delete_current_music_tips);
                        } else {
                            new XPopup.Builder(parent)
                                    .dismissOnTouchOutside(false)
                                    .asConfirm(getString(R.string.delete_music), getString(R.string.delete_music_tips),
                                            new OnConfirmListener() {
                                                @Override
                                                public void onConfirm() {
                                                    String musicPath = itemBean.Text;
                                                    // Params[0] is the track id stored by
                                                    // onLoadMusicComplish.
                                                    String key = (String) itemBean.Params[0];
                                                    // True when the path lies under the app's root path,
                                                    // meaning the file was downloaded into app storage.
                                                    boolean isDownLoad = musicPath.contains(GlobalApplication
                                                            .getAbsoluteRootPath());
                                                    File file = new File(musicPath);
                                                    // A missing file only adds a toast. The preference
                                                    // entries are still removed and the folders
                                                    // rescanned, so the stale row drops out.
                                                    if (file.exists()) {
                                                        file.delete();
                                                    } else {
                                                        ToastUtil.showToast(parent, R.string.file_does_not_exist);
                                                    }
                                                    MySpUtil.removeDownLoadFlagByKey(parent, key);
                                                    MySpUtil.removeItem(parent, "Music", musicPath);
                                                    LogUtil.e(LogUtil.Music, "Path: " + musicPath
                                                            + ", isDownLoad: " + isDownLoad);
                                                    // The first argument is 10 for files under the app
                                                    // root and 30 otherwise.
                                                    TimeOutHandler.ShowProgress(parent,
                                                            isDownLoad ? 10 : 30,
                                                            5L,
                                                            getString(R.string.loading),
                                                            null
                                                    );

                                                    // Downloaded files rescan only the app root path;
                                                    // other files pass a null folder list. parent is
                                                    // passed as the scan listener, so the results go to
                                                    // the activity and not to this fragment.
                                                    MusicMediaManager.StartToScanLocalMusic(parent,
                                                            isDownLoad ? new String[]{GlobalApplication.
                                                                    getAbsoluteRootPath()} : null, parent);
                                                }
                                            })
                                    .bindLayout(R.layout.my_xpopup_confirm)
                                    .show();
                        }
                    }
                });
            }
        };

        // The divider lookup uses the same decoration color with 5dp on both sides. mDividers
        // starts empty here.
        MyBaseDecoration decoration = new MyBaseDecoration();
        mDividers = new ArrayList<>();
        int dp5 = ColorUtil.dp2px(5);
        decoration.setDividerLookup(new MySimpleDividerLookup(1, getResources().getColor(R.color.myDecoration),
                dp5, dp5));
        mRecyclerView.addItemDecoration(decoration);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Null or empty input empties mDividers. Otherwise one DividerBean is appended per bean
     * without clearing first.
     */
    private void getDividers(ArrayList<BaseItemBean> beans) {
        if (beans == null || beans.size() == 0) {
            mDividers.clear();
            return;
        }
        int color = getResources().getColor(R.color.myDecoration);
        int size = beans.size();
        for (int i = 0; i < size; i++) {
            // For three beans, index 1 gets a 20dp bean with zero extra values. Indices 0 and 2
            // get a 1dp bean whose third value is 20dp.
            if (i == 1) {
                mDividers.add(new DividerBean(ColorUtil.dp2px(20), color, 0, 0));
            } else {
                mDividers.add(new DividerBean(ColorUtil.dp2px(1), color, ColorUtil.dp2px(20), 0));
            }
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void LoadLocalMusic() {
        MusicMediaManager.loadLocalMusic(this, this);
    }

    @Override
    public void onMusicScanBegin() {

    }

    @Override
    public void onLoadMusicComplish(List<LocalTrack> localTracks) {
        // A null or empty result leaves the existing list and screen unchanged.
        if (localTracks != null && localTracks.size() > 0) {
            mDatas.clear();
            int size = localTracks.size();
            int currentIndex = MusicMediaManager.getQueueIndex();

            if (Globals.DEBUG) {
                ToastUtil.showToastInThread(parent, "发现本地音乐：" + size +
                        "首, 当前选择第 " + (currentIndex + 1) + " 首");
            }

            // The clamp is local only: an index of 7 with 5 tracks selects row 0 here, while
            // MusicMediaManager keeps 7.
            if (currentIndex > size - 1) {
                currentIndex = 0;
            }
            for (int i = 0; i < size; i++) {
                LocalTrack track = localTracks.get(i);
                // Null tracks are skipped and add no row.
                if (track != null) {
                    // The saved id is read from the "Music" preferences, keyed by the app root
                    // path plus the title, with 0 when absent.
                    long id = MySpUtil.getLong(parent, "Music",
                            GlobalApplication.getAbsoluteRootPath() + track.getTitle(), 0L);
                    mDatas.add(BaseItemBean.builder(parent)
                            .setParams(new Object[]{track.getId()})
                            .setId(id)
                            .setText(track.getPath())
                            .setKey(track.getTitle())
                            .setValue(track.getArtist())
                            .setSelected(i == currentIndex)
                            .build());
                }
            }

            // Before onActivityCreated mAdapter is null. mDatas is still filled, so the first bind
            // shows it.
            if (mAdapter != null) {
                // Scans call back on the main thread; the refresh is posted there all the same.
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        // The MD5 check runs only after the rows are refreshed.
                        parent.DownLoadMD5Check();
                    }
                });
            }
        }
    }

    @Override
    public void onMusicScanComplish() {

    }

    /**
     * Resets the mini player to zero progress, then moves the Selected flag from the previous
     * queue index to the current one. Clearing before setting matters: when both indexes are
     * equal, the row stays selected.
     */
    public void onMusicPrepared(LocalTrack localTrack) {
        ReloadMusicInfo(localTrack, 0);
        int currentIndex = MusicMediaManager.getQueueIndex();
        int currentPre = MusicMediaManager.getPreQueueIndex();
        LogUtil.e(LogUtil.P, "上次播放: " + (currentPre + 1));
        // Both indexes must be valid positions in mDatas.
        mDatas.get(currentPre).Selected = false;
        mDatas.get(currentIndex).Selected = true;
        MoveToPosition(currentIndex, false);
        mAdapter.notifyDataSetChanged();
        parent.DownLoadMD5Check();
    }

    public void ReloadMusicInfo(LocalTrack localTrack, float fraction) {
        mMusicName.setText(localTrack.getTitle());
        mArtistName.setText(localTrack.getArtist());
        // The ring takes percent: a fraction of 0.25 shows as 25.
        mPlayProgress.setPercent(fraction * 100);
        mPlayduration.setText(getProgressText(localTrack, fraction));
        // The play/pause icon is selected when the activity reports that music is playing.
        mPlayOrPause.setSelected(parent.getPlayState());
    }

    @NotNull
    private String getProgressText(LocalTrack localTrack, float fraction) {
        // The duration is in the same unit as the time formatter and playTime.
        long duration = localTrack.getDuration();
        // Elapsed time is duration × fraction. For example, duration 200000 and fraction 0.5 give
        // formatTimeStr(100000) + "/" + formatTimeStr(200000).
        return parent.formatTimeStr((long) (duration * fraction))
                + "/" + parent.formatTimeStr(duration);
    }

    /**
     * Skips the update when no tracks are loaded or no queue track exists.
     */
    public void setPlayProgress(int playTime) {
        if (MusicMediaManager.getLocalTracks().size() == 0) {
            return;
        }
        LocalTrack localTrack = MusicMediaManager.getLocalTrackInQueue();
        if (localTrack == null) {
            return;
        }
        // Example: playTime 30000 with a duration of 120000 gives 0.25. The ring then shows 25,
        // and the text reads formatTimeStr(30000) + "/" + formatTimeStr(120000).
        float fraction = playTime / (float) localTrack.getDuration();
        mPlayProgress.setPercent(fraction * 100);
        mPlayduration.setText(getProgressText(localTrack, fraction));
    }

    /**
     * Scrolls only when pos is outside the visible range, or when top is requested for a visible
     * row.
     */
    public void MoveToPosition(int pos, boolean top) {
        int firstItemPosition = mLayoutManager.findFirstVisibleItemPosition();
        // The minus one treats the last visible, possibly partly shown row as out of view. With
        // rows 3 to 10 visible, the limit is 9, so pos 10 is still scrolled to.
        int lastItemPosition = mLayoutManager.findLastVisibleItemPosition() - 1;
        if (pos < firstItemPosition) {
            mRecyclerView.scrollToPosition(pos);
        } else if (pos > lastItemPosition) {
            mRecyclerView.scrollToPosition(pos);
        } else if (top) {
            // Child views are indexed from the first visible row, so pos minus firstItemPosition
            // picks the row. Scrolling by its top edge brings it to the top.
            View child = mRecyclerView.getChildAt(pos - firstItemPosition);
            mRecyclerView.scrollBy(0, child.getTop());
        }
    }

    @Override
    protected void HandleFragmentVisible(boolean visible) {

    }

    /**
     * A null track leaves the mini player unchanged.
     */
    public void setPlayOrPauseState(LocalTrack localTrack) {
        if (localTrack != null) {
            ReloadMusicInfo(localTrack, 0);
        }
    }

    /**
     * Same selection move as onMusicPrepared, driven by previous/next. isNext is not used in the
     * body. The selection and scroll update runs even when localTrack is null.
     */
    public void setPlayPreOrNextState(LocalTrack localTrack, boolean isNext) {
        if (localTrack != null) {
            ReloadMusicInfo(localTrack, 0);
        }
        int currentPre = MusicMediaManager.getPreQueueIndex();
        mDatas.get(currentPre).Selected = false;
        int currentIndex = MusicMediaManager.getQueueIndex();
        mDatas.get(currentIndex).Selected = true;
        MoveToPosition(currentIndex, false);
        mAdapter.notifyDataSetChanged();
        parent.DownLoadMD5Check();
    }

    @Override
    public void onClick(View v) {
        // The album image sends the user back through the activity's goBack rather than opening a
        // player.
        switch (v.getId()) {
            case R.id.layout_music_wifi_upload:
                parent.toUploadAndShare();
                break;
            case R.id.iv_music_play_next:
                parent.PlayNextMusic();
                break;
            case R.id.iv_music_play_or_pause:
                parent.PlayOrPause(mPlayOrPause);
                break;
            case R.id.civ_music_album_pic:
                parent.goBack();
                break;
            default:
                break;
        }
    }

    /**
     * Callback for the host. Only onItemClick is called from this fragment.
     */
    public interface Listener {
        void onViewClick(View view);

        void onItemClick(int position);
    }
}
