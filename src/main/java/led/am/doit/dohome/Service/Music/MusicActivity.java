/*
 * Drives a three-page music screen for one light device: it resolves the device from the launch
 * bundle, hosts player, playlist and upload/share fragments in a pager, and relays play, pause,
 * skip and progress changes from MusicPlayerManager to both player fragments. Local tracks are
 * found through MusicMediaManager: scan completion triggers a load, and load completion hides the
 * progress dialog and, if the launch state said playing, starts playback. Visualizer energy
 * callbacks become colour commands sent to the device while playing, stepping through seven colour
 * patterns. Leaving from the playlist page unbinds the service, stores the current track path and
 * returns path, play state and track list with result code 100.
 */
package led.am.doit.dohome.Service.Music;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import led.am.doit.dohome.Activity.BaseFragmentActivity;
import led.am.doit.dohome.Adapter.MainPagerViewAdapter;
import led.am.doit.dohome.Bean.BaseItemBean;
import led.am.doit.dohome.Component.BulbMediaPlayer;
import led.am.doit.dohome.Component.NoScrollViewPager;
import led.am.doit.dohome.Device.BaseDevice;
import led.am.doit.dohome.Device.DeviceManager;
import led.am.doit.dohome.Device.OTPLight;
import led.am.doit.dohome.Global.GlobalApplication;
import led.am.doit.dohome.Global.Globals;
import led.am.doit.dohome.MyView.Popup.MyInputCenterPopupView;
import led.am.doit.dohome.MyView.Popup.MyPopupListAdapter;
import led.am.doit.dohome.MyView.Popup.PopupListView;
import led.am.doit.dohome.MyView.RecyclerView.MyBaseDecoration;
import led.am.doit.dohome.MyView.RecyclerView.MySimpleDividerLookup;
import led.am.doit.dohome.R;
import led.am.doit.dohome.Utilities.ColorUtil;
import led.am.doit.dohome.Utilities.Conversion;
import led.am.doit.dohome.Utilities.LocalTrack;
import led.am.doit.dohome.Utilities.LogUtil;
import led.am.doit.dohome.Utilities.MySpUtil;
import led.am.doit.dohome.Utilities.TimeOutHandler;
import led.am.doit.dohome.Utilities.ToastUtil;
import led.am.doit.dohome.Utilities.Utils;

/**
 * The music service, the popup menu and the media scanner all call back into this activity, which
 * fans each event out to the fragments it owns.
 */
public class MusicActivity extends BaseFragmentActivity implements View.OnClickListener, BulbMusicService.OnMusicVisualizerCallBack, MyPopupListAdapter.Listener, MusicMediaManager.MusicScanListener {

    /**
     * Looked up from the bundle's device id; if it stays null or has no device info, onCreate
     * schedules finish and returns before views, service binding and scanning are set up.
     */
    private BaseDevice device = null;
    private String deviceId;
    /**
     * Seeded from the launch bundle's "state" and afterwards changed only by onMusicPlayState; it
     * gates visualizer commands, the progress timer and auto-play after loading.
     */
    private boolean isPlay = false;
    /**
     * Re-read from preferences each time the menu opens and flipped when the user confirms menu
     * item 1; persisted under key_music_auto_del.
     */
    private boolean IsAutoDel = true;
    /**
     * Loaded in onCreate, defaulting to a random number from 0 to 100 when none is stored, and
     * replaced by the text entered through menu item 0.
     */
    private String mShareId;
    private TextView mTitle;
    private ImageView mInfo;
    private MainPlayerFragment mMainPlayerFrag;
    private PlayListFragment mPlayListFrag;
    private UploadShareFragment mUploadShareFrag;
    private NoScrollViewPager mViewPager;
    /**
     * Current pager page: 0 player, 1 local playlist, 2 upload and share, matching the order
     * fragments are added in initView and the titles in setTopBarTitle; the screen opens on the
     * playlist.
     */
    private int mPageIndex = 1;
    private int mLastIndex = -1;
    private List<Fragment> pageList = new ArrayList<>();
    /**
     * Only page selection matters here; the scroll callbacks are left empty.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            handlePageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    //******************** 关于 多击3次事件 ********************//
    long[] mHits = new long[3];

    //********************** 关于Menu事件 **********************//
    private PopupListView mPopupListView = null;

    //******************** 关于 循环跳变颜色 ********************//
    private int loopIndex = 0;
    /**
     * Null until the first DownLoadMD5Check, which then records the current digest.
     */
    private String lastMd5;//记录最后更新数据时的MD5


    @Override
    public BaseDevice getDevice() {
        return device;
    }

    public boolean getPlayState() {
        return isPlay;
    }

    public boolean IsAutoDel() {
        return IsAutoDel;
    }

    public String getShareId() {
        return mShareId;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

        // The launching intent must carry a "bundle" extra holding "devId" and, optionally, the
        // boolean "state".
        Bundle bundle = getIntent().getBundleExtra("bundle");
        deviceId = bundle.getString("devId");
        if (deviceId != null)
            device = DeviceManager.shareInstance().getDeviceById(deviceId);

        // Without a usable device a toast is shown and the activity closes two seconds later;
        // returning here leaves every fragment field null, which the null checks in onResume,
        // onStop and the callbacks cover.
        if (device == null || device.getDeviceInfo() == null) {
            Toast.makeText(this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
            return;
        }

        isPlay = bundle.getBoolean("state");
        LogUtil.e(LogUtil.MusicState, "=== MusicActivity: Init IsPlay= " + isPlay);

        // Fragments are created before the service is bound and the scan starts, because the
        // prepare, play-state and load callbacks only reach fragments that already exist.
        initView();

        mShareId = MySpUtil.getString(this, "Music", "key_music_share_id", "" + new Random().nextInt(101));

        // Registers this activity as the service callback target, realigns the queue index, then
        // scans the app root path; results flow through onMusicScanComplish into
        // onLoadMusicComplish.
        MusicPlayerManager.getInstance().BindService(this, this);
        MusicMediaManager.syncQueueIndex();
        MusicMediaManager.StartToScanLocalMusic(this, new String[]{GlobalApplication.getAbsoluteRootPath()}, this);
        // This loading dialog is closed by onLoadMusicComplish once the tracks are loaded.
        TimeOutHandler.ShowProgress(MusicActivity.this, 10, 5, false, getString(R.string.loading), null);
    }


    /**
     * Left button goes back, the settings icon opens the menu, and taps on the bar itself count
     * toward the triple-tap debug toggle; isDark only chooses which settings icon is drawn.
     */
    private void initTopbar(boolean isDark) {
        int bgColor = Color.TRANSPARENT;
        findViewById(R.id.topbar_root).setBackgroundColor(bgColor);
        findViewById(R.id.topbar_root).setOnClickListener(this);
        mTitle = findViewById(R.id.topbar_title);
        findViewById(R.id.topbar_decoration).setVisibility(View.GONE);

        findViewById(R.id.topbar_left).setOnClickListener(this);

        findViewById(R.id.topbar_right2).setOnClickListener(this);
        mInfo = findViewById(R.id.topbar_right);
        mInfo.setImageResource(isDark ? R.drawable.topbar_setting_black : R.drawable.topbar_setting_white);
        mInfo.setOnClickListener(this);
    }

    /**
     * Adds the pages in a fixed order; the page indices 0 to 2 used across this class depend on
     * it.
     */
    private void initView() {
        initTopbar(false);

        mMainPlayerFrag = new MainPlayerFragment();
        mPlayListFrag = new PlayListFragment();
        mUploadShareFrag = new UploadShareFragment();

        pageList.add(mMainPlayerFrag);
        pageList.add(mPlayListFrag);
        pageList.add(mUploadShareFrag);

        mViewPager = findViewById(R.id.music_view_pager);
        mViewPager.setAdapter(new MainPagerViewAdapter(getSupportFragmentManager(), pageList));
        // The listener is attached after this call, so handlePageSelected does not run for the
        // initial page and the title is set directly below.
        mViewPager.setCurrentItem(mPageIndex);
        mViewPager.setOnPageChangeListener(mPageChangeListener);

        setTopBarTitle(mPageIndex);
    }

    /**
     * Moving from upload and share (2) back to the playlist (1) rechecks the download record so
     * newly downloaded files can appear in the list.
     */
    private void handlePageSelected(int index) {
        if (mPageIndex == 2 && index == 1)
            TryToReloadMusic();

        mLastIndex = mPageIndex;
        mPageIndex = index;
        setTopBarTitle(mPageIndex);
    }

    /**
     * Moves the pager to page 2 from code, updating the stored index and title in the same step.
     */
    public void toUploadAndShare() {
        mLastIndex = mPageIndex;
        mPageIndex = 2;
        mViewPager.setCurrentItem(mPageIndex);
        setTopBarTitle(mPageIndex);
    }

    /**
     * Example: taps at 1000, 1200 and 1400 ms leave mHits as [1000, 1200, 1400]; at the third tap
     * 1000 >= 1400 - 500, so debug mode flips. Resetting the array to zeros afterwards means three
     * fresh taps are needed for the next toggle.
     */
    private void doMultiClickTask() {
        //多击任务逻辑处理
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);  //实现左移，然后最后一个位置更新距离开机的时间，如果最后一个时间和最开始时间小于500，即连续3次点击
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
            Globals.DEBUG = !Globals.DEBUG;
            ToastUtil.showToast(MusicActivity.this, "调试模式：" + (Globals.DEBUG ? "已打开" : "已关闭"));
            mHits = null;
            mHits = new long[3];
        }
    }


    @Override
    public void onClick(View view) {

        int id = view.getId();
        // Any other clicked view, including topbar_right2, falls through without action.
        if (id == R.id.topbar_left) {
            goBack();
        } else if (id == R.id.topbar_right) {
            showPopupMenuNew(view);
        } else if (id == R.id.topbar_root) {
            doMultiClickTask();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Only on the playlist page does back leave the activity; from page 0 or 2 it rechecks
     * downloads and returns to the playlist instead.
     */
    public void goBack() {
        if (mPageIndex == 1) {
            // Cancelling the timer first stops further progress updates from being scheduled
            // against the player being unbound.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            MusicPlayerManager.getInstance().unBindService();
            // The value returned by syncQueueIndex is the track path handed back to the caller in
            // the result.
            String curPath = MusicMediaManager.syncQueueIndex();

            if (MusicMediaManager.getLocalTracks().size() > 0) {
                LocalTrack cur = MusicMediaManager.getLocalTrackInQueue();
                if (cur != null) {
                    // Saves the current track path in preferences; onDestroy writes the same key
                    // again.
                    MySpUtil.putString(MusicActivity.this, "Music", "key_music_path", cur.getPath());
                }
            }

            Intent intent = new Intent();
            intent.putExtra("key_music_path", curPath);
            intent.putExtra("key_music_state", isPlay);
            intent.putParcelableArrayListExtra("tracks", new ArrayList<>(MusicMediaManager.getLocalTracks()));

            // Result code 100 carries key_music_path, key_music_state and a parcelled copy of the
            // track list for the launching screen.
            setResult(100, intent);
            finish();
        } else {
            // If the page listener fires for this change from page 2, its repeat check finds the
            // digest just stored here and skips a second rescan.
            TryToReloadMusic();
            mViewPager.setCurrentItem(1);
            mPageIndex = 1;
        }
    }

    /**
     * Rescans only when the download record digest differs from the last one seen; whatever the
     * first scan argument, results still come back through this activity's scan callbacks.
     */
    private void TryToReloadMusic() {
        if (DownLoadMD5Check()) {
            LogUtil.e(LogUtil.MusicState, "=== MusicActivity: 下载文件有变化，重新扫描...");
            MusicMediaManager.syncQueueIndex();
            MusicMediaManager.StartToScanLocalMusic(mPlayListFrag, new String[]{GlobalApplication.getAbsoluteRootPath()}, this);
        } else {
            LogUtil.e(LogUtil.MusicState, "=== MusicActivity: 下载文件没变化，无需扫描...");
        }
    }

    /**
     * A true result also stores the new digest, so two calls in a row with nothing changed return
     * true, then false.
     */
    public boolean DownLoadMD5Check() {
        String data = getMD5();
        if (!TextUtils.equals(lastMd5, data)) {
            lastMd5 = data;
            return true;
        } else
            return false;
    }

    /**
     * Joins every key and value of the download flag map into one string and hashes it, so adding,
     * removing or changing a flag gives a different digest; the map's iteration order also feeds
     * into the string.
     */
    public String getMD5() {
        String total = "";
        for (Map.Entry entry : MySpUtil.GetDownLoadFlag(this).entrySet()) {
            total += "key= " + entry.getKey() + " and value= " + entry.getValue();
        }
        return Utils.encodeMD5(total);
    }


    /**
     * Titles follow the page order set in initView; any other index blanks the title.
     */
    private void setTopBarTitle(int type) {
        switch (type) {
            case 0:
                mTitle.setText(getString(R.string.play_music));
                break;
            case 1:
                mTitle.setText(getString(R.string.local_music));
                break;
            case 2:
                mTitle.setText(getString(R.string.download_and_Share));
                break;
            default:
                mTitle.setText("");
        }
    }


    //****************************** 顶部Menu ****************************//
    private boolean showPopupMenuNew(View v) {
        // Item ids 0 to 3 must match the cases in doMenuAction. IsAutoDel is refreshed first so
        // item 1 offers the opposite of the current mode: with auto delete on, the label offers
        // manual removal.
        ArrayList<BaseItemBean> items = new ArrayList<>();
        IsAutoDel = MySpUtil.getBoolean(this, "Music", "key_music_auto_del", true);
        items.add(BaseItemBean.builder(this).setId(0).setKey(R.string.reset_share_id).build());
        items.add(BaseItemBean.builder(this).setId(1).setKey(getString(IsAutoDel ? R.string.removed_manually : R.string.removed_automatic)).build());
        items.add(BaseItemBean.builder(this).setId(2).setKey(getString(R.string.clear_download_record)).build());
        items.add(BaseItemBean.builder(this).setId(3).setKey(getString(R.string.scan_music_from_phone)).build());

        MyPopupListAdapter adapter = new MyPopupListAdapter(this, items, this);
        RecyclerView popupListView = new RecyclerView(this);
        int padding = ColorUtil.dp2px(5);
        popupListView.setPadding(padding, padding, padding, padding);

        MyBaseDecoration decoration = new MyBaseDecoration();
        decoration.setDividerLookup(new MySimpleDividerLookup(1, getResources().getColor(R.color.myGrayDark), 0, 0));
        // Kept so doMenuAction can dismiss the popup once an item is chosen.
        mPopupListView = PopupListView.create(this, popupListView, adapter, decoration);
        return mPopupListView.showPopup(v);
    }

    @Override
    public void doMenuAction(int menuID) {
        if (mPopupListView != null) {
            mPopupListView.dismissPopup();
            mPopupListView = null;
        }

        switch (menuID) {
            case 0: {
                // The dialog is prefilled with the current share id; confirming saves the entered
                // text and has the upload fragment rebuild its share URL.
                MyInputCenterPopupView resetShareID = new MyInputCenterPopupView(this, getString(R.string.reset_share_id), mShareId, getString(R.string.reset_share_id));
                resetShareID.setInputConfirmListener(new OnInputConfirmListener() {
                    @Override
                    public void onConfirm(String text) {
                        mShareId = text;
                        MySpUtil.putString(MusicActivity.this, "Music", "key_music_share_id", mShareId);
                        mUploadShareFrag.resetShareUrl();
                        ToastUtil.showToast(MusicActivity.this, R.string.shareid_has_been_reset);
                    }
                });
                new XPopup.Builder(this)
                        .dismissOnTouchOutside(false)
                        .asCustom(resetShareID).show();
                break;
            }
            case 1: {
                // The tip names the mode being switched to; confirming flips and persists the
                // flag, while dismissing leaves both unchanged.
                String tips = getString(R.string.are_you_sure_to_set) + (IsAutoDel ? getString(R.string.removed_manually) : getString(R.string.removed_automatic));
                XPopup.Builder builder = new XPopup.Builder(this);
                builder.dismissOnTouchOutside(false);
                builder.asConfirm("", tips, new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        IsAutoDel = !IsAutoDel;
                        MySpUtil.putBoolean(MusicActivity.this, "Music", "key_music_auto_del", IsAutoDel);
                        ToastUtil.showToast(MusicActivity.this, R.string.action_ok);
                    }
                }).bindLayout(R.layout.my_xpopup_confirm).show();
                break;
            }
            case 2: {
                // Clears the download flags that getMD5 hashes, then resets the upload fragment's
                // download view.
                MySpUtil.ResetDownloadFlags(this);
                if (mUploadShareFrag != null)
                    mUploadShareFrag.resetDownloadFrag();
                break;
            }
            case 3: {
                MusicMediaManager.syncQueueIndex();
                // Unlike onCreate and TryToReloadMusic, no path array is passed here; the loading
                // dialog is again closed by onLoadMusicComplish.
                MusicMediaManager.StartToScanLocalMusic(mPlayListFrag, null, this);
                TimeOutHandler.ShowProgress(MusicActivity.this, 30, 5, getString(R.string.loading), null);
                break;
            }
        }
    }


    /**
     * Non-null only while running: StartTimer, StopTimer, goBack and onDestroy each null it right
     * after cancelling.
     */
    private Timer timer;

    @Override
    public void onMusicScanBegin() {
        if (Globals.DEBUG)
            ToastUtil.showToast(MusicActivity.this, "开始扫描");
    }

    /**
     * Loading is posted to the UI thread, and its result comes back through onLoadMusicComplish.
     */
    @Override
    public void onMusicScanComplish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MusicMediaManager.loadLocalMusic(MusicActivity.this, MusicActivity.this);
            }
        });
    }

    /**
     * Hides the loading dialog, realigns the queue index before the playlist fragment receives the
     * tracks, then auto-plays when isPlay is set by pressing the play button of page 0 or 1,
     * whichever is showing; on page 2 nothing starts.
     */
    @Override
    public void onLoadMusicComplish(final List<LocalTrack> tracks) {
        LogUtil.e(LogUtil.MusicState, "=== MusicActivity: onLoadMusicComplish()-- 02");
        if (mPlayListFrag != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TimeOutHandler.dismissProgressImmediately(false);
                }
            });

            MusicMediaManager.syncQueueIndex();
            mPlayListFrag.onLoadMusicComplish(tracks);

            if (isPlay) {
                LogUtil.e(LogUtil.MusicState, "=== MusicActivity: LoadComplish to Start Play --------------------------: mPageIndex= " + mPageIndex);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mPageIndex == 0) {
                            Play(mMainPlayerFrag.getPlayOrPauseBtn());
                        } else if (mPageIndex == 1) {
                            Play(mPlayListFrag.getPlayOrPauseBtn());
                        }
                    }
                });
            } else {
                LogUtil.e(LogUtil.MusicState, "=== MusicActivity: LoadComplish  no need Play ---------------------------");
            }
        }
    }


    @Override
    public void onMusicVisualizerCallBack(int energy, int samplingRate, int sampleCount) {
        handleMusicCommand(energy);
    }

    /**
     * Maps one energy sample to a colour and transition time and sends it to the device only while
     * music is playing.
     */
    private void handleMusicCommand(int energy) {
        // Louder input gives a shorter transition: 45 gives 10 - 4 = 6, 99 gives 1, and 100 or
        // more gives 0, which selects the unsmoothed command below.
        int duration;
        if (energy >= 100) {
            duration = 0;
        } else {
            duration = 10 - energy / 10;
        }

        // Channel level before clamping: 45 gives 1350, and from 167 upward the product passes
        // 5000 and is capped.
        int max = energy * 30;

        int maxR = 0, maxG = 0, maxB = 0;

        // Quiet input of 20 or less sends black and leaves loopIndex unchanged, so the colour
        // sequence only advances on louder samples.
        if (energy <= 20) {
            maxR = 0;
            maxG = 0;
            maxB = 0;
        } else {
            // Each loud sample takes the next of seven patterns, red, green, blue, red+green,
            // green+blue, red+blue and all three, then wraps back to red.
            if (loopIndex == 0) {
                maxR = max;
                maxG = 0;
                maxB = 0;
            }

            if (loopIndex == 1) {
                maxR = 0;
                maxG = max;
                maxB = 0;
            }

            if (loopIndex == 2) {
                maxR = 0;
                maxG = 0;
                maxB = max;
            }

            if (loopIndex == 3) {
                maxR = max;
                maxG = max;
                maxB = 0;
            }

            if (loopIndex == 4) {
                maxR = 0;
                maxG = max;
                maxB = max;
            }

            if (loopIndex == 5) {
                maxR = max;
                maxG = 0;
                maxB = max;
            }

            if (loopIndex == 6) {
                maxR = max;
                maxG = max;
                maxB = max;
            }

            loopIndex++;
            if (loopIndex >= 7)
                loopIndex = 0;
        }


        // Keeps every channel within 0 to 5000, the range the device command paths below expect.
        if (maxR >= 5000) maxR = 5000;
        if (maxG >= 5000) maxG = 5000;
        if (maxB >= 5000) maxB = 5000;

        if (maxR <= 0) maxR = 0;
        if (maxG <= 0) maxG = 0;
        if (maxB <= 0) maxB = 0;


        if (isPlay) {
            if (device instanceof OTPLight) {
                OTPLight otpLight = (OTPLight) device;
                // Rescales 0 to 5000 into one byte with integer division: 1350 gives 1350 * 255 /
                // 5000 = 68.
                int mR = maxR * 255 / 5000;
                int mG = maxG * 255 / 5000;
                int mB = maxB * 255 / 5000;
                int groupID = otpLight.getGroupID();
                String groupIDStr = Conversion.intToHexStr(groupID, 2);
                // Frame is "80", three two-digit hex colour bytes, "00", the group id as two hex
                // digits and "0000"; duration is not used on this path.
                String cmd = "80" + Conversion.intToHexStr(mR, 2) + Conversion.intToHexStr(mG, 2) + Conversion.intToHexStr(mB, 2) + "00" + groupIDStr + "0000";

                otpLight.doAction(this, cmd, true);
                LogUtil.e(LogUtil.OTP, "操作: 音乐播放---> RGB= " + mR + ", " + mG + ", " + mB);
            } else {
                // Other devices get a JSON cmd 6 line with w and m fixed at 0: duration 0 sends
                // smooth 0 without t, otherwise smooth 1 with t set to the duration.
                if (duration == 0) {
                    device.sendCommand("{\"cmd\":6,\"r\":" + maxR + ",\"g\":" + maxG + ",\"b\":" + maxB + ",\"w\":" + 0 + ",\"m\":" + 0 + ",\"smooth\":" + 0 + "}\r\n", 3);
                } else {
                    device.sendCommand("{\"cmd\":6,\"r\":" + maxR + ",\"g\":" + maxG + ",\"b\":" + maxB + ",\"w\":" + 0 + ",\"m\":" + 0 + ",\"smooth\":" + 1 + ",\"t\":" + duration + "}\r\n", 3);
                }
                LogUtil.e(LogUtil.Mic, "=== Mic 声音采集: " + " Value = " + energy + " ---> RGB(5)= " + maxR + "," + maxG + "," + maxB + ", 0,0\n" +
                        "       ==============================================================================================");
            }
        }
    }


    /**
     * Hands the prepared player to MusicPlayerManager, then tells both fragments which track is
     * ready; with no current queue track the fragments are not updated.
     */
    @Override
    public void onMusicPrepared(BulbMediaPlayer player) {
        MusicPlayerManager.getInstance().setMediaPlayer(player);
        LocalTrack track = MusicMediaManager.getLocalTrackInQueue();
        if (track == null) return;
        if (mMainPlayerFrag != null)
            mMainPlayerFrag.onMusicPrepared(track);
        if (mPlayListFrag != null)
            mPlayListFrag.onMusicPrepared(track);
    }

    /**
     * The reported index becomes the queue position before the fragments reload track info from
     * that entry; an index with no track leaves the fragments unchanged.
     */
    @Override
    public void onMusicCompletion(int index) {
        MusicMediaManager.setQueueIndex(index);
        LocalTrack next = MusicMediaManager.getLocalTrackInQueue(index);
        if (next == null) return;
        if (mMainPlayerFrag != null)
            mMainPlayerFrag.ReloadMusicInfo(next);
        if (mPlayListFrag != null)
            mPlayListFrag.ReloadMusicInfo(next, 0);
    }

    @Override
    public void onMusicPlayState(int state) {
        // State 1000 is handled as a request to leave the activity, from whichever page is shown.
        // Any other value updates the play flag, where 1 means playing.
        if (state == 1000) {
            // Forcing page 1 makes goBack take its exit branch instead of only switching pages.
            mPageIndex = 1;
            goBack();
        } else {
            isPlay = (state == 1);
            if (mMainPlayerFrag != null)
                mMainPlayerFrag.setPlayOrPauseSelected(isPlay);
            if (mPlayListFrag != null)
                mPlayListFrag.setPlayOrPauseSelected(isPlay);
            LogUtil.e(LogUtil.MusicState, "=== MusicActivity: 播放状态已改变，播放状态回调 onMusicPlayState() --- isPlay = " + isPlay);
        }

    }


    /**
     * The timer is started or stopped from isPlay as it stands after the manager call; that flag
     * is set only in onMusicPlayState.
     */
    public void Play(View view) {
        // With an empty track list nothing happens, not even the manager call.
        if (MusicMediaManager.getLocalTracks().size() == 0) return;
        MusicPlayerManager.getInstance().Play(this);

        LocalTrack cur = MusicMediaManager.getLocalTrackInQueue();
        if (cur == null) return;

        LogUtil.e(LogUtil.MusicState, "=== MusicActivity: Play() --- isPlay = " + isPlay);
        if (isPlay)
            StartTimer();
        else
            StopTimer();


        if (mMainPlayerFrag != null)
            mMainPlayerFrag.setPlayOrPauseState(cur);
        if (mPlayListFrag != null)
            mPlayListFrag.setPlayOrPauseState(cur);
    }

    /**
     * Same flow as Play, but the manager toggles playback and the tapped view's selected state is
     * set from isPlay.
     */
    public void PlayOrPause(View view) {
        if (MusicMediaManager.getLocalTracks().size() == 0) return;
        MusicPlayerManager.getInstance().PlayOrPause(this);
        LocalTrack cur = MusicMediaManager.getLocalTrackInQueue();
        if (cur == null) return;
        LogUtil.e(LogUtil.MusicState, "=== MusicActivity: PlayOrPause()--- isPlay = " + isPlay);
        view.setSelected(isPlay);
        if (isPlay)
            StartTimer();
        else
            StopTimer();

        if (mMainPlayerFrag != null)
            mMainPlayerFrag.setPlayOrPauseState(cur);
        if (mPlayListFrag != null)
            mPlayListFrag.setPlayOrPauseState(cur);
    }

    /**
     * Plays the queue position before the current one and leaves the timer as it is; the fragments
     * get false here, true in PlayNextMusic.
     */
    public void PlayPreMusic() {
        if (MusicMediaManager.getLocalTracks().size() == 0) return;
        MusicPlayerManager.getInstance().playMusicByPos(this, MusicMediaManager.getPreQueueIndex());
        LocalTrack cur = MusicMediaManager.getLocalTrackInQueue();
        if (cur == null) return;
        LogUtil.e(LogUtil.MusicState, "=== MusicActivity: PlayPreMusic()--- isPlay = " + isPlay);
        if (mMainPlayerFrag != null)
            mMainPlayerFrag.setPlayPreOrNextState(cur, false);
        if (mPlayListFrag != null)
            mPlayListFrag.setPlayPreOrNextState(cur, false);
    }

    /**
     * Mirror of PlayPreMusic using the next queue position.
     */
    public void PlayNextMusic() {
        if (MusicMediaManager.getLocalTracks().size() == 0) return;
        MusicPlayerManager.getInstance().playMusicByPos(this, MusicMediaManager.getNextQueueIndex());
        LocalTrack cur = MusicMediaManager.getLocalTrackInQueue();
        if (cur == null) return;

        LogUtil.e(LogUtil.MusicState, "=== MusicActivity: PlayNextMusic()--- isPlay = " + isPlay);
        if (mMainPlayerFrag != null)
            mMainPlayerFrag.setPlayPreOrNextState(cur, true);
        if (mPlayListFrag != null)
            mPlayListFrag.setPlayPreOrNextState(cur, true);
    }

    /**
     * Pads 0 to 9 to two digits: 7 gives "07", 42 stays "42", and negatives get no padding.
     */
    public String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

    /**
     * The guard keeps a single timer across repeated Play calls; it ticks every 50 ms from now and
     * posts updateUI, because a Timer runs its task on its own thread.
     */
    private void StartTimer() {
        if (timer != null) return;
        timer = new Timer();
        //每隔50ms执行一次task
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(updateUI);
            }
        }, 0, 50);
    }

    private void StopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Reads the manager's current progress and pushes the same value to both fragments, about 20
     * times a second while the timer runs.
     */
    Runnable updateUI = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            int progress = MusicPlayerManager.getInstance().getCurProgrss();
            LogUtil.e(LogUtil.Music, "==== 更新播放进度：" + progress);
            if (mMainPlayerFrag != null)
                mMainPlayerFrag.setPlayProgress(progress);
            if (mPlayListFrag != null)
                mPlayListFrag.setPlayProgress(progress);
        }
    };


    /**
     * Takes milliseconds and drops whole hours: 3,725,000 ms is 1 h 2 min 5 s and formats as
     * "02:05".
     */
    public String formatTimeStr(long time) {
        int minute = (int) ((time % (1000 * 60 * 60)) / (1000 * 60));
        int second = (int) ((time % (1000 * 60)) / 1000);
        return unitFormat(minute) + ":" + unitFormat(second);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player animation runs only while the screen is visible: it is switched on here and
        // off in onStop.
        if (mMainPlayerFrag != null)
            mMainPlayerFrag.setAnimation(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mMainPlayerFrag != null)
            mMainPlayerFrag.setAnimation(false);
    }

    /**
     * Repeats goBack's exit cleanup, cancelling the timer, unbinding the service and saving the
     * current track path, so it also runs when the activity ends without goBack.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        MusicPlayerManager.getInstance().unBindService();
        LogUtil.e(LogUtil.MusicState, "=== MusicActivity: onDestroy()，音乐模块已退出");
        if (MusicMediaManager.getLocalTracks().size() > 0) {
            LocalTrack cur = MusicMediaManager.getLocalTrackInQueue();
            if (cur != null)
                MySpUtil.putString(MusicActivity.this, "Music", "key_music_path", cur.getPath());
        }
    }
}
