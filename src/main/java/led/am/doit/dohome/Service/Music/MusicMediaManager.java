/*
 * Keeps one shared static list of local audio tracks and a current queue index into it, and saves
 * the selected track's path in preferences under "Music"/"key_music_path" so the index can be
 * found again after the list is reloaded. loadLocalMusic asks for storage and audio permissions,
 * reads the songs on a worker thread, then posts back to the UI thread, where setLocalTracks
 * refills the list, sorts it by per-path stored values and resyncs the index before the listener
 * hears of it. StartToScanLocalMusic runs the system media scanner over given or default folders
 * and only reports completion; it does not reload the list. The previous and next helpers wrap
 * around the ends of the list.
 */
package led.am.doit.dohome.Service.Music;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.Permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import led.am.doit.dohome.Activity.Ui4_DeviceControlActivity;
import led.am.doit.dohome.Activity.Ui4_OTPControlActivity;
import led.am.doit.dohome.Global.GlobalApplication;
import led.am.doit.dohome.R;
import led.am.doit.dohome.Utilities.LocalMusic;
import led.am.doit.dohome.Utilities.LocalTrack;
import led.am.doit.dohome.Utilities.LogUtil;
import led.am.doit.dohome.Utilities.MySpUtil;
import led.am.doit.dohome.Utilities.RxPermissionsUtil;

// 本类主要用来提供获取本地音频文件和保存曲目相关的功能接口；
public class MusicMediaManager {


    /**
     * Position of the current track in LocalTrackList; setQueueIndex stores it without a bounds
     * check, so readers must cope with an index past the end.
     */
    private static int queueIndex = 0;
    /**
     * Scans refill this one list in place on the main thread with clear and addAll, so references
     * already handed out by getLocalTracks see the new contents.
     */
    private static List<LocalTrack> LocalTrackList = new ArrayList<>();


    public static List<LocalTrack> getLocalTracks(){
        return LocalTrackList;
    }

    public static LocalTrack getLocalTrackInQueue()
    {
        return getLocalTrackInQueue(queueIndex);
    }
    /**
     * Returns null for an index at or past the list size; a negative index is not checked and goes
     * straight to List.get.
     */
    public static LocalTrack getLocalTrackInQueue(int index)
    {
        if(LocalTrackList!=null && index <LocalTrackList.size())
            return LocalTrackList.get(index);
        else
            return null;
    }

    public static int getQueueIndex() {
        return queueIndex;
    }
    /**
     * The index is stored before the lookup, so an out-of-range value is kept even when null comes
     * back and no path is saved. On an empty list it returns null and leaves the index unchanged.
     */
    public static String setQueueIndex(int iQueueIndex) {
        if(LocalTrackList.size()==0) return null;
        queueIndex = iQueueIndex;
        LocalTrack lt = getLocalTrackInQueue();
        if(lt==null) return null;
        String path = lt.getPath();
        MySpUtil.putString(GlobalApplication.getContext(),"Music","key_music_path",path);
        return path;
    }

    /**
     * Linear search for the first track whose path equals the saved one; on a match the index
     * moves there, e.g. a saved path held by the track at position 2 gives index 2. With nothing
     * saved or no match it falls back to index 0 and saves that path. An empty list returns null
     * and leaves the index as it was.
     */
    public static String syncQueueIndex()
    {
        if(LocalTrackList.size()==0) return null;

        String KeyPath = MySpUtil.getString(GlobalApplication.getContext(),"Music","key_music_path","");
        if(!(KeyPath ==null || "".equals(KeyPath)))
        {
            for(int i=0,len=LocalTrackList.size();i<len;i++)
            {
                LocalTrack m = LocalTrackList.get(i);
                if(m!=null && KeyPath.equals(m.getPath()))
                {
                    queueIndex = i;
                    return KeyPath;
                }
            }
        }

        // 未找到保存的曲目时回到第一首并保存其路径
        queueIndex = 0;
        // The size check at the top guarantees that index 0 exists here.
        String path = LocalTrackList.get(queueIndex).getPath();
        MySpUtil.putString(GlobalApplication.getContext(),"Music","key_music_path",path);
        return path;
    }


    /**
     * Wraps below zero by adding the size once: with 5 tracks and index 0 it gives -1+5 = 4. An
     * empty list gives -1.
     */
    public static int getPreQueueIndex() {
        int iQueueIndex = queueIndex - 1;
        if (iQueueIndex < 0) {
            iQueueIndex = iQueueIndex + LocalTrackList.size();
        }
        return iQueueIndex;
    }

    /**
     * Steps forward and wraps to 0 from the last track: with 5 tracks, index 2 gives 3 and index 4
     * gives 0. Any index past the end also gives 0.
     */
    public static int getNextQueueIndex() {
        int iQueueIndex = queueIndex;
        if (iQueueIndex < LocalTrackList.size() - 1) {
            iQueueIndex = iQueueIndex + 1;
        } else {
            iQueueIndex = 0;
        }
        return iQueueIndex;
    }

    // 异步获取本地所有音频(需要外部绑定生命周期)
    public static void loadLocalMusic(FragmentActivity activity, final MusicScanListener listener) {
        // 先申请读取文件权限(申请完成后 扫描歌曲)
        RxPermissionsUtil.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                new RxPermissionsUtil.OnRequestPermissionListener() {

                    // Only the storage grant starts a scan, so a RECORD_AUDIO grant on its own
                    // does nothing here.
                    @Override
                    public void onPermissionsAgree(Permission permission) {
                        // 读取内存卡权限：申请前已判断，走到这里说明当前已用权限 直接扫描歌曲
                        if (permission.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {

                            // 再开启子线程扫描
                           new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The query runs on this worker thread, and its result is not
                                    // written to the shared list here.
                                    LocalMusic localMusic = new LocalMusic(activity);
                                    final List<LocalTrack> songs = localMusic.getLocalSongs();
                                    // Posting back means that every write to LocalTrackList, and
                                    // the listener call, happens on the UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setLocalTracks(songs, listener);
                                        }
                                    });
                                }
                            }).start();
                        }
                    }

                    @Override
                    public void onShouldShowRequestPermissionRationale() {
                        // 拒绝过一次权限
                        LogUtil.e(LogUtil.Music,"=== 由于本次拒绝 读取文件权限，加载音乐失败，直接退出MusicActivity");
                        // A denial that can still be asked about again closes the activity instead
                        // of asking again.
                        activity.finish();
                    }

                    @Override
                    public void onPermissionsFailCloseAsk() {
                        // 拒绝权限(不再询问)
                        LogUtil.e(LogUtil.Music,"=== 拒绝权限（不再询问），弹提示框 提示");
                        // The dialog blocks until confirmed, and confirming finishes the activity.
                        showTip(activity);
                    }
                });
    }


    // 异步获取本地所有音频 (需要外部绑定生命周期)
    public static void loadLocalMusic(Fragment fragment, final MusicScanListener listener) {

        // 子线程扫描本地 歌曲文件，先申请权限 后扫描文件夹 ，成员变量list缓存
        RxPermissionsUtil.requestPermissions(fragment, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                new RxPermissionsUtil.OnRequestPermissionListener() {

                    @Override
                    public void onPermissionsAgree(Permission permission) {
                        if (permission.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {

                            // 读取内存卡权限：申请前已判断，走到这里说明当前已用权限 直接扫描歌曲
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The flow matches the activity overload, but the host
                                    // activity is fetched from the fragment each time it is
                                    // needed, both here and for the post back.
                                    LocalMusic localMusic = new LocalMusic(fragment.getActivity());
                                    final List<LocalTrack> songs = localMusic.getLocalSongs();
                                    fragment.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setLocalTracks(songs, listener);
                                        }
                                    });
                                }
                            }).start();
                        }
                    }

                    @Override
                    public void onShouldShowRequestPermissionRationale() {
                        LogUtil.e(LogUtil.Music,"=== onShouldShowRequestPermissionRationale()");

                        // Unlike the activity overload, this does not finish the host. It calls
                        // goBack only for the two control activities and does nothing for any
                        // other host.
                        FragmentActivity context = fragment.getActivity();
                        if(context instanceof Ui4_DeviceControlActivity){
                            ((Ui4_DeviceControlActivity)context).goBack();
                        }else if(context instanceof Ui4_OTPControlActivity){
                            ((Ui4_OTPControlActivity)context).goBack();
                        }
                    }

                    @Override
                    public void onPermissionsFailCloseAsk() {
                        LogUtil.e(LogUtil.Music,"=== onPermissionsFailCloseAsk()");
                        showTip(fragment.getActivity());
                    }
                });
    }

    /**
     * Called on the main thread, where the shared list is read, so no reader sees it half filled
     * and scans never mix. The listener is called there too.
     */
    private static void setLocalTracks(List<LocalTrack> songs, MusicScanListener listener) {
        LocalTrackList.clear();
        LocalTrackList.addAll(songs);

        //先排序, 再设置 索引
        if(LocalTrackList.size()>1) Collections.sort(LocalTrackList, new SortByCreateTime());
        // The index sync has to follow the sort, because the saved path is matched against
        // positions in the sorted order.
        MusicMediaManager.syncQueueIndex();

        if(listener!=null){
            // 扫描完成回调（在主线程中调用）
            listener.onLoadMusicComplish(LocalTrackList);
        }
    }

    /**
     * Non-cancelable, so back and outside taps do not close it; its only button finishes the
     * activity.
     */
    private static void showTip(FragmentActivity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.mipmap.ic_launcher);//图标
        builder.setTitle("DoHome");//标题
        builder.setMessage(R.string.permission_tip);//内容
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }


    /**
     * The scan methods call onMusicScanBegin and onMusicScanComplish, while setLocalTracks calls
     * onLoadMusicComplish after the list has been refilled.
     */
    public interface MusicScanListener {
        void onMusicScanBegin();
        void onMusicScanComplish();
        void onLoadMusicComplish(List<LocalTrack> localTrackLists);
    }


    //扫描SD卡
    public static void StartToScanLocalMusic(Fragment fragment,String[] scanPaths,MusicScanListener listener) {
        // The listener is used here without a null check, so a null listener throws before any
        // scan starts.
        listener.onMusicScanBegin();
        String[] finalScanPaths = scanPaths;
        // With no paths given, it scans the external storage root and the app's root path.
        if (scanPaths == null) {
            finalScanPaths = new String[]{Environment.getExternalStorageDirectory().getAbsolutePath(), GlobalApplication.getAbsoluteRootPath()};
        }
        final String[] ScanPaths = finalScanPaths;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The scanner calls onScanCompleted once for each path, so with the two default
                // paths onMusicScanComplish fires twice.
                MediaScannerConnection.scanFile(fragment.getActivity(), ScanPaths, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                if (listener != null) {
                                    listener.onMusicScanComplish();
                                }
                            }
                        });
            }
        }).start();

    }

    /**
     * Works like the fragment overload, but takes a Context directly and logs each completion.
     */
    public static void StartToScanLocalMusic(Context context,String[] scanPaths,MusicScanListener listener){
        listener.onMusicScanBegin();

        String[] finalScanPaths = scanPaths;
        if (scanPaths == null) {
            finalScanPaths = new String[]{Environment.getExternalStorageDirectory().getAbsolutePath(), GlobalApplication.getAbsoluteRootPath()};
        }

        final String[] ScanPaths = finalScanPaths;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaScannerConnection.scanFile(context, ScanPaths, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                LogUtil.e(LogUtil.MusicState,"=== MusicMediaMag: onScanCompleted-- 01");
                                if (listener != null) {
                                    listener.onMusicScanComplish();
                                }
                            }
                        });
            }
        }).start();
    }

    /**
     * Orders tracks by a long stored in preferences under each track's path, largest first; a
     * track with no stored value reads as 0 and sorts after any positive value.
     */
    private static class SortByCreateTime implements Comparator<LocalTrack> {
        public int compare(LocalTrack l1, LocalTrack l2) {
            // 按各曲目路径保存的时间值排序
            long s = MySpUtil.getLong(GlobalApplication.getContext(), "Music", l1.getPath(), 0);
            long e = MySpUtil.getLong(GlobalApplication.getContext(), "Music", l2.getPath(), 0);
            if (s < e) {  // 数值大的排在前面，即降序排列
                return 1;
            } else if (s > e) {
                return -1;
            } else {
                return 0;
            }
        }
    }

}
