/*
 * Full-screen debug panel that toggles logging flags, runs time-zone conversion checks whose
 * results are shown as toasts, and sets up a test device from two drop-down lists. onCreate wires
 * the checkboxes and buttons to onClick and onCheckedChanged, fills the inputs from static state
 * in LogUtil and Globals, and builds one RecyclerView per drop-down header. Picks in those lists
 * are kept in selLocalState, selDevIndex and selDevBean, and the chosen test key is also stored
 * under key_test_device_id in preferences. tryToAddDevice later turns selDevBean into a device,
 * and the back button dismisses the popup before calling the opener's listener.
 */
package led.am.doit.dohome.MyView.Popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.impl.FullScreenPopupView;
import com.yyydjk.library.DropDownMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import led.am.doit.dohome.Activity.TestActivity;
import led.am.doit.dohome.Adapter.BaseViewHolder;
import led.am.doit.dohome.Adapter.MyBaseAdapter;
import led.am.doit.dohome.Bean.DeviceBean;
import led.am.doit.dohome.Bean.DividerBean;
import led.am.doit.dohome.Device.BaseDevice;
import led.am.doit.dohome.Device.DeviceManager;
import led.am.doit.dohome.Global.Globals;
import led.am.doit.dohome.MyView.RecyclerView.MyBaseDecoration;
import led.am.doit.dohome.MyView.RecyclerView.MyConfigurableDividerLookup;
import led.am.doit.dohome.MyView.RecyclerView.MySimpleDividerLookup;
import led.am.doit.dohome.R;
import led.am.doit.dohome.Utilities.ColorUtil;
import led.am.doit.dohome.Utilities.LogUtil;
import led.am.doit.dohome.Utilities.MyDateUtils;
import led.am.doit.dohome.Utilities.MySpUtil;
import led.am.doit.dohome.Utilities.TimezoneHelper;
import led.am.doit.dohome.Utilities.ToastUtil;

import org.jetbrains.annotations.NotNull;

public class DebugSettingPopup extends FullScreenPopupView implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private DropDownMenu mDropDownMenu;
    /**
     * Tab titles of the two drop-downs, in the same order as popupViews; headers[0] is also put
     * back on the tab when the first row of either list is picked.
     */
    private String[] headers = {"本地或远程", "设备"};
    private List<View> popupViews = new ArrayList<>();
    /**
     * Maps each display key to a device-type suffix. It keeps insertion order so list positions
     * match the keys, and the 清除 entry maps to null.
     */
    private LinkedHashMap<String, String> TestDevTypeMap = new LinkedHashMap<>();
    /**
     * Row highlighted in the device list; row 0 is the clear entry.
     */
    private int selDevIndex = 0;
    /**
     * Row of the first list: 0 random, 1 local (the default), 2 remote; tryToAddDevice treats only
     * 1 as local.
     */
    private int selLocalState = 1;
    /**
     * Test device waiting to be created; null until a type is picked, and set back to null when a
     * stored pick is cleared.
     */
    private DeviceBean selDevBean;

    private CheckBox mainSwitch;
    private CheckBox plugTimer;
    private CheckBox cb_TzFlag;
    private CheckBox cb_TzState;
    private TextView tx_TzState;
    private EditText traceId;
    private EditText dateInput;
    private EditText tzInput;
    private EditText tzminInput;
    private EditText minInput;
    /**
     * Mirror the two checkboxes; onCheckedChanged flips them and writes them back so they stay in
     * step with the boxes.
     */
    private boolean tzState;
    private boolean tzFlag;
    private Context context;
    private Activity activity;
    private View.OnClickListener listener;

    public DebugSettingPopup(@NonNull Context context, View.OnClickListener listener) {
        super(context);
        this.context = context;
        // The cast requires the popup to be opened with an Activity context; any other Context
        // throws ClassCastException here.
        this.activity = (Activity)context;
        this.listener = listener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        findViewById(R.id.topbar_otp_back).setOnClickListener(this);
        findViewById(R.id.topbar_otp_aync).setOnClickListener(this);
        findViewById(R.id.topbar_otp_set_root).setOnClickListener(this);
        TextView textView = findViewById(R.id.topbar_otp_title);
        textView.setText("调试模式");

        mainSwitch = findViewById(R.id.debug_main_switch);
        // Restored before the listener is attached, so setting the saved state does not count as a
        // toggle.
        mainSwitch.setChecked(LogUtil.DEBUG);
        mainSwitch.setOnCheckedChangeListener(this);

        plugTimer = findViewById(R.id.debug_for_plug_timer);
        plugTimer.setOnCheckedChangeListener(this);

        cb_TzFlag = findViewById(R.id.cb_tz_flag);
        cb_TzFlag.setOnCheckedChangeListener(this);
        // Read once here; after this the flag changes only through onCheckedChanged.
        tzFlag = cb_TzFlag.isChecked();

        cb_TzState = findViewById(R.id.cb_tz_state);
        cb_TzState.setOnCheckedChangeListener(this);
        tzState = cb_TzState.isChecked();

        tx_TzState = findViewById(R.id.tx_tz_state);
        tx_TzState.setText(tzState ? "显示标准时间" : "显示时间误差");

        // Prefilled with the current trace id; the iv_save_trace_id button writes the edited value
        // back.
        traceId = findViewById(R.id.et_device_id);
        traceId.setText(LogUtil.TraceDevID);

        dateInput = findViewById(R.id.et_date_input);
        dateInput.setText("GMT+00:00");//默认UTC时间

        minInput = findViewById(R.id.et_tz_offmin_input);
        // Default value for the time-zone breakdown; onClick parses it with Integer.valueOf.
        minInput.setText("480");

        // Runs before Globals.LocTimeZone is read below at indexes 0 and 1; its return value is
        // not used.
        TimezoneHelper.getLocTimeZone();
        tzInput = findViewById(R.id.et_tz_input);
        tzInput.setText(Globals.LocTimeZone[0] + "");
        tzminInput = findViewById(R.id.et_tz_min_input);
        tzminInput.setText(Globals.LocTimeZone[1] + "");

        findViewById(R.id.iv_save_trace_id).setOnClickListener(this);
        findViewById(R.id.iv_go_test_page).setOnClickListener(this);
        findViewById(R.id.iv_data_convert).setOnClickListener(this);
        findViewById(R.id.iv_tz_convert).setOnClickListener(this);
        findViewById(R.id.iv_tz_time_convert).setOnClickListener(this);
        //------动态产生的列表---------------
        mDropDownMenu = findViewById(R.id.dropDownMenu);
        RecyclerView testStateView = new RecyclerView(context);
        testStateView.setLayoutManager(new LinearLayoutManager(context));
        ArrayList<String> states = new ArrayList<>();
        states.add("随机");//Index=0
        states.add("本地设备");//Index=1, 默认选中
        states.add("远程设备");//Index=2
        // Row colours are chosen at bind time by comparing position with selLocalState.
        testStateView.setAdapter(new MyBaseAdapter<String>(R.layout.item_test_dev, context, states,false) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, String state, int position) {
                holder.setTextView(R.id.test_name, state);
                holder.setTextViewColor(R.id.test_name, DebugSettingPopup.this.context.getResources().getColor(position == selLocalState ? R.color.myNaviColor : R.color.myGrayDark));
                holder.setViewBackgroundResource(R.id.test_name, position == selLocalState ? R.color.check_bg : R.color.White);
                holder.setClickListener(R.id.test_name, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picking random puts the header title back on the tab; the other rows
                        // show their own name.
                        mDropDownMenu.setTabText(position==0?headers[0]:state);
                        selLocalState = position;
                        mDropDownMenu.closeMenu();
                    }
                });
            }
        } );
        int dp5 = ColorUtil.dp2px(5);
        MyBaseDecoration itemDecoration = new MyBaseDecoration();
        itemDecoration.setDividerLookup(new MySimpleDividerLookup(1, getResources().getColor(R.color.myGrayDark), dp5, dp5));
        testStateView.addItemDecoration(itemDecoration);
        popupViews.add(testStateView);

        // The rows are the map's keys, so a row position is the key's insertion index in
        // loadDevTypeDatas.
        ArrayList<String> devs = loadDevTypeDatas();
        RecyclerView testDevView = new RecyclerView(context);
        testDevView.setBackgroundColor(context.getResources().getColor(R.color.White));
        testDevView.setLayoutManager(new LinearLayoutManager(context));
        testDevView.setAdapter(new MyBaseAdapter<String>(R.layout.item_test_dev, context, devs,false) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, String dev, int position) {
                holder.setTextView(R.id.test_name, dev);
                holder.setTextViewColor(R.id.test_name, DebugSettingPopup.this.context.getResources().getColor(position == selDevIndex ? R.color.myNaviColor : R.color.myGrayDark));
                holder.setViewBackgroundResource(R.id.test_name, position == selDevIndex ? R.color.check_bg : R.color.White);
                holder.setClickListener(R.id.test_name, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selDevIndex = position;
                        // Row 0 clears: it forgets the stored key and, only if one was stored,
                        // drops that device from DeviceManager's memory and resets selDevBean.
                        if (position == 0) {
                            String oldId = MySpUtil.getString(DebugSettingPopup.this.context, "key_test_device_id", null);
                            MySpUtil.removeItem(DebugSettingPopup.this.context, "key_test_device_id");
                            mDropDownMenu.setTabText(headers[0]);
                            if (oldId != null) {
                                selDevBean = null;
                                // Rebuilds the id the same way adding does, e.g. a stored key of
                                // RGB gives abcd_DT-RGB_HOMEKIT.
                                String devId = "abcd"+ TestDevTypeMap.get(oldId);
                                BaseDevice dev = DeviceManager.shareInstance().getDeviceById(devId);
                                DeviceManager.shareInstance().removeDevice(dev);//从内存中删除
                            }
                        }
                        else {//添加测试设备
                            // Any other row stores its key and prepares a bean from the mapped
                            // suffix, e.g. Plug gives id abcd_DT-PLUG_HOMEKIT_WOL and name
                            // 测试__DT-PLUG_HOMEKIT_WOL; the device itself is created later by
                            // tryToAddDevice.
                            MySpUtil.putString(DebugSettingPopup.this.context, "key_test_device_id", dev);
                            String devId = "abcd"+ TestDevTypeMap.get(dev);
                            String devName = "测试_"+ TestDevTypeMap.get(dev);
                            selDevBean = new DeviceBean(devId, devName,devName,1,1);
                            mDropDownMenu.setTabText(dev);
                        }
                        mDropDownMenu.closeMenu();
                    }
                });
            }
        } );
        MyBaseDecoration itemDecoration1 = new MyBaseDecoration();
        // One divider entry per row, built from the same key list so the counts match.
        itemDecoration1.setDividerLookup(new MyConfigurableDividerLookup(getDividers(devs)));
        testDevView.addItemDecoration(itemDecoration1);
        popupViews.add(testDevView);

        // An empty Space fills the content slot, so the menu holds only the two drop-downs.
        View contentView = new Space(context);
        //MenuView 代替ContentView
        mDropDownMenu.setDropDownMenu(Arrays.asList(headers), popupViews, contentView);
    }

    /**
     * Reuses a device already registered under the bean's id, or else creates one; it is marked
     * local only when the first list is on row 1. Returns false when no test device was picked.
     */
    public boolean tryToAddDevice() {
        boolean isSuccess = false;
        if (selDevBean != null) {
            BaseDevice dev = DeviceManager.shareInstance().getDeviceById(selDevBean.getDeviceId());
            if (dev == null) {
                dev = DeviceManager.shareInstance().createDevice(selDevBean);
            }
            dev.setLocal(selLocalState==1);
            isSuccess = dev != null;
        }
        return isSuccess;
    }

    /**
     * 加载测试设备类型
     */
    @NotNull
    private ArrayList<String> loadDevTypeDatas() {
        // Insertion order fixes both the list order and the divider indexes in getDividers, so
        // adding or moving an entry shifts those indexes.
        TestDevTypeMap.put("清除", null);
        TestDevTypeMap.put("Plug", "_DT-PLUG_HOMEKIT_WOL");
        TestDevTypeMap.put("Light", "_LED");
        TestDevTypeMap.put("LED", "_LED_HOMEKIT");
        TestDevTypeMap.put("RGB", "_DT-RGB_HOMEKIT");
        TestDevTypeMap.put("WY", "_DT-WY__HOMEKIT");
        TestDevTypeMap.put("WRGB", "_DT-WRGB_HOMEKIT");
        TestDevTypeMap.put("YRGB", "_DT-YRGB_HOMEKIT");
        TestDevTypeMap.put("WYRGB", "_DT-WYRGB_HOMEKIT");
        TestDevTypeMap.put("Strip", "_STRIPE_HOMEKIT");
        TestDevTypeMap.put("Tank", "_TANK_HOMEKIT");
        TestDevTypeMap.put("Fan", "_ASPED");
        TestDevTypeMap.put("Wind", "_WIND");
        TestDevTypeMap.put("Robot", "_DT-ROBOT");
        ArrayList<String> keys = new ArrayList<>();
        keys.addAll(TestDevTypeMap.keySet());
        return keys;
    }


    @NotNull
    private ArrayList<DividerBean> getDividers(ArrayList<String> devs  ) {
        ArrayList<DividerBean> dividers = new ArrayList<>();
        int lineColor = getResources().getColor(R.color.myGrayLight);
        int len = devs.size();
        // Divider size is chosen by row index against the order of loadDevTypeDatas: rows 0, 1,
        // 10, 13 (清除, Plug, Tank, Robot) get a 10dp entry, rows 2, 8, 11, 12 (Light, WYRGB, Fan,
        // Wind) a 5dp entry, and the rest a 1dp entry with 20dp padding on both sides.
        for(int i=0;i<len;i++) {
            //设置Divide
            if (i==0||i==1||i==10||i==13)   {
                dividers.add(new DividerBean(ColorUtil.dp2px(10),lineColor, 0, 0));
            }
            else if (i==2 || i==8 || i==11 || i==12) {
                dividers.add(new DividerBean(ColorUtil.dp2px(5),lineColor, 0, 0));
            }
            else {
                int pad20 = ColorUtil.dp2px(20);
                dividers.add(new DividerBean(ColorUtil.dp2px(1),lineColor, pad20, pad20));//中间分隔线， 间隔20dp
            }
        }
        return dividers;
    }

    /**
     * Uptimes of the last three taps on the settings root, oldest first; all zero until three taps
     * have been made.
     */
    long[] mHits = new long[3];
    private void doMultiClickTask() {
        // src为源数组，srcPos为源数组要复制的起始位置，dest为目的数组，destPost为目的数组放置的起始位置，length为复制的长度。
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
            Globals.DEBUG = !Globals.DEBUG;
            ToastUtil.showToast(context, "调试模式：" + (Globals.DEBUG ? "已打开" : "已关闭") );
            // Clearing the window means a fourth quick tap starts a new count instead of toggling
            // again.
            mHits = null;
            mHits = new long[3];
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_otp_aync:
                MyDateUtils.SyncBeijingTime(activity, true);
                break;
            case R.id.topbar_otp_back:
                dismiss();
                // The opener learns of the close here, and adds the chosen test device.
                if (listener != null)
                    listener.onClick(v);
                break;
            case R.id.topbar_otp_set_root:
                doMultiClickTask();
                break;
            case R.id.iv_save_trace_id://Trace设备ID
                // Writes a static field, so the new trace id outlives this popup.
                LogUtil.TraceDevID = traceId.getText().toString().trim();
                ToastUtil.showToast(context, "跟踪设备设置为：" + LogUtil.TraceDevID);
                break;
            case R.id.iv_data_convert://UTC时间 - 本地时间
                String UtcTime = dateInput.getText().toString().trim();
                String time = TimezoneHelper.getZoneTimeFromGMT(UtcTime);
                ToastUtil.showLongToast(context, UtcTime + "\n" + "=======>" + time);
                break;
            case R.id.iv_tz_convert://时区详解
                String tzTxt = minInput.getText().toString().trim();
                // Integer.valueOf throws NumberFormatException on a blank or non-numeric field,
                // and so do the parses in the next case.
                tzTxt = TimezoneHelper.getLocTimeZone(Integer.valueOf(tzTxt), tzFlag);
                ToastUtil.showLongToast(context, minInput.getText().toString().trim()+ "\n" + tzTxt);
                break;
            case R.id.iv_tz_time_convert://手机时间与标准时间的差值
                String tztime = tzInput.getText().toString().trim();
                String tzminTime = tzminInput.getText().toString().trim();
                // tzState picks the output for the two entered values: a formatted date string, or
                // the offset in ms reported by getBaseTimeOffset.
                if (tzState) {
                    tztime = TimezoneHelper.getFormatedDateString(Integer.valueOf(tztime), Integer.valueOf(tzminTime));
                    ToastUtil.showLongToast(context, tztime);
                }
                else {
                    long offpms = TimezoneHelper.getBaseTimeOffset(Integer.valueOf(tztime), Integer.valueOf(tzminTime));
                    ToastUtil.showLongToast(context, "手机时间与标准时间的误差： " + offpms);
                }
                break;
            case R.id.iv_go_test_page:
                context.startActivity(new Intent(context, TestActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each flag is flipped and written back to its box. Because the flag then already matches
        // the new check state, setChecked changes nothing and the listener does not fire again.
        switch (buttonView.getId()) {
            case R.id.cb_tz_flag:
                tzFlag = !tzFlag;
                cb_TzFlag.setChecked(tzFlag);
                break;
            case R.id.cb_tz_state:
                tzState = !tzState;
                cb_TzState.setChecked(tzState);
                tx_TzState.setText(tzState ? "标准时间" : "时间误差");
                break;
            case R.id.debug_main_switch:
                // LogUtil.DEBUG is static, so the toggle lasts beyond this popup.
                LogUtil.DEBUG = !LogUtil.DEBUG;
                mainSwitch.setChecked(LogUtil.DEBUG);
                ToastUtil.showToast(context, "调试日志已:" + (LogUtil.DEBUG ? "开启" : "关闭"));
                break;
            default:
                break;
        }
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.debug_setting_popup;
    }
}
