/*
 * Lets the user pick an RGB colour on a colour wheel and a brightness on a value bar, shows it on
 * a colour button, a shadow view and a percent label, and sends it to the device as a cmd 6 JSON
 * line with each channel scaled from 0-255 to 0-5000. onActivityCreated runs initView (binds views
 * and listeners) before initData (loads the device and the saved colour), because initData writes
 * into those views. Colour and brightness are kept in the cur* fields, and the shadow hue is kept
 * in the lock* fields. Both are saved in the "StateOn" preferences under keys prefixed by the
 * device id. The skipColorChange flag makes the picker and bar callbacks ignore changes made by
 * code; only onTouch clears it.
 */
package led.am.doit.dohome.Fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.ValueBar;
import com.lxj.xpopup.XPopup;

import java.util.ArrayList;

import led.am.doit.dohome.Activity.BaseFragmentActivity;
import led.am.doit.dohome.Bean.LightBean;
import led.am.doit.dohome.Bean.UserColorBean;
import led.am.doit.dohome.Component.ColorValueBtn;
import led.am.doit.dohome.Device.BaseDevice;
import led.am.doit.dohome.Event.BulbEvent;
import led.am.doit.dohome.Global.GlobalApplication;
import led.am.doit.dohome.Global.Globals;
import led.am.doit.dohome.MyView.Popup.ColorSetupFullSceenPopup;
import led.am.doit.dohome.MyView.ViewExpand.MyShadowView;
import led.am.doit.dohome.R;
import led.am.doit.dohome.Utilities.Constants;
import led.am.doit.dohome.Utilities.LogUtil;
import led.am.doit.dohome.Utilities.MySpUtil;
import led.am.doit.dohome.Utilities.Storage;

public class ColorFragment4 extends BaseFragment implements ColorPicker.OnColorChangedListener, View.OnClickListener,
        ColorPicker.OnColorSelectedListener, ValueBar.OnValueChangedListener,View.OnTouchListener{

    /**
     * Minimum gap in milliseconds between commands sent from onColorChanged. Drag callbacks
     * arriving sooner only update the widgets.
     */
    public static final int CMD_INTERVAL = 150;
    private Context mContext;
    private BaseFragmentActivity activity;
    private View rootView;
    private Group group_lightOn;
    private AppCompatTextView seekBar_Rate;
    private MyShadowView colorEffect;
    private AppCompatImageView powerBtn;
    private ColorValueBtn colorValBtn;
    private ValueBar seekBar;
    private ColorPicker colorPicker;

    private LightBean lightBean;
    private BaseDevice device;
    private String lightState;
    /**
     * RGB channels in 0-255. White and warm below are kept in the device's 0-5000 scale and
     * converted with *255/5000 for the state string.
     */
    private int curR255;
    private int curG255;
    private int curB255;
    private int curWhite5000;
    private int curWarm5000;
    private int curProgress=100;  //亮度范围:0-100

    //颜色环和光效锁定时记录的Device状态
    private int lockR255;
    private int lockG255;
    private int lockB255;

    /**
     * Set true when the brightness bar is touched and false when the wheel is touched or a button
     * is clicked. While it is true, the lock colour is frozen, so dimming changes only the
     * shadow's alpha, not its hue.
     */
    private boolean IsColorLocked=false;

    private boolean isDrawerOpen = false;
    private int lastPowerState = -1;   //减少通讯时已有的电源状态
    /**
     * Time of the last throttled send. Zero makes the next onColorChanged send at once, because
     * any current time minus 0 exceeds CMD_INTERVAL.
     */
    private long lastSendTime=0;

    /**
     * Replaces the device used by all later commands and preference keys; the views are not
     * refreshed here.
     */
    public void resetDevice(BaseDevice device){
        this.device =device;
    }

    private boolean isPowerOn;
    /**
     * Only stores the flag; the button and the control group follow it on the next
     * RefreshPowerState, for example when the fragment becomes visible.
     */
    public void setPowerOn(boolean bPowerOn){
        isPowerOn = bPowerOn;
    }


    @Override
    protected void HandleFragmentVisible(boolean bVisible) {
        lastPowerState = -1;//重置,避免漏掉
    if (null==device||null==device.getDevice_id()) return;
        Context mContext = GlobalApplication.getContext();
        if (bVisible){
            RefreshPowerState();
            loadDefaultView(false,false);
            SyncColorImmediately(!isPowerOn);
        }else {
            MySpUtil.putInt(mContext,"StateOn",device.getDevice_id()+"__Key_Bright_Color",curProgress);
            MySpUtil.putInt(mContext,"StateOn",device.getDevice_id()+"__Key_Color",Color.argb(255,curR255,curG255,curB255));
        }
    }

    private boolean skipColorChange=false;  //用于忽略 initData() 执行 loadDefaultView() 引发的 颜色/亮度变化
    /**
     * Pushes the current colour and brightness to the widgets, then sends them to the device.
     * skipColorChange is raised first because setColor and setValue can fire the picker and bar
     * callbacks, which would otherwise resend or overwrite the values. It does nothing when
     * bForceClose is true, which callers pass when the light is off.
     */
    private void SyncColorImmediately(boolean bForceClose) {//同步颜色界面(手机)到变化(远端)
        if (bForceClose) return;

        skipColorChange=true;
        colorPicker.setColor(Color.argb(255,curR255,curG255,curB255));
        seekBar.setValue(curProgress/100.0f);
        colorValBtn.setColor(curR255,curG255,curB255);
        seekBar_Rate.setText(curProgress + "%");
        seekBar.setColor(Color.argb(255,curR255,curG255,curB255));
        colorEffect.setColor(getShadowColor());

        // Integer scaling to the device range, for example 128*5000/255 = 2509 and 255 gives 5000.
        // White and warm are sent as already stored.
        int r = curR255 * 5000 / 255;
        int g = curG255 * 5000 / 255;
        int b = curB255 * 5000 / 255;
        LogUtil.e(LogUtil.CMD, "=== SyncColorImmediately(): RGBWM(5)= "+r+","+g+","+b+", "+curWhite5000+","+curWarm5000+"  RGBWM= "+curR255+","+curG255+","+curB255+", Br="+curProgress
                +"\n       ------------------------------------------------------------------");
        // From 1% to 9% brightness, with Globals.COMPENSATE set, each channel is scaled by
        // 10/curProgress. For example, r=2509 at 5% is sent as 5018.
        boolean compensate = (curProgress>0)&&(curProgress<10)&&Globals.COMPENSATE;//是否启用亮度补偿
        if (compensate){
            r = (r*10)/curProgress;
            g = (g*10)/curProgress;
            b = (b*10)/curProgress;
        }
        device.sendCommand("{\"cmd\":6,\"r\":"+r+",\"g\":"+g+",\"b\":"+b+",\"w\":"+curWhite5000+",\"m\":"+curWarm5000+"}\r\n", 1);
        if (compensate){
            LogUtil.e(LogUtil.CMD, "=== SyncColorImmediately(): RGBWM(+)= "+r+","+g+","+b+", "+curWhite5000+","+curWarm5000+"  RGBWM= "+curR255+","+curG255+","+curB255+", Br="+curProgress
                    +"\n       ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        }
        // The state string written here reports C and W as 0, unlike the other writers, which
        // convert the stored white and warm values.
        lightState = "R:"+curR255+" G:"+curG255+" B:"+curB255+" C:"+0+" W:"+0;
        boolean bLightOn = !(curR255==0 && curG255==0 && curB255==0);
        SyncDevStateRealTime(mContext, bLightOn, lightState, bLightOn?0:1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tab_color_fragment4, null);
        return rootView;
    }

    /**
     * skipColorChange is raised before addValueBar links the bar to the wheel, so any colour or
     * value callbacks fired during setup are ignored until the user touches a control.
     */
    private void initView() {
        group_lightOn = rootView.findViewById(R.id.ui4_color_group_light_on);
        seekBar_Rate = rootView.findViewById(R.id.ui4_color_seekbar_rate);
        colorEffect = rootView.findViewById(R.id.ui4_color_effect);
        powerBtn = rootView.findViewById(R.id.ui4_color_power_btn);
        colorValBtn = rootView.findViewById(R.id.ui4_color_layout_rgb);
        seekBar= rootView.findViewById(R.id.ui4_color_seekbar);
        colorPicker= rootView.findViewById(R.id.ui4_color_picker);

        // Hides the wheel's centre circle, so only the ring is shown.
        colorPicker.setShowOldCenterColor(false);
        colorPicker.setDrawCenter(false);
        colorPicker.setOldCenterColor(colorPicker.getColor());

        skipColorChange=true;
        colorPicker.addValueBar(seekBar);
        setListener();
    }

    private void setListener() {
        seekBar.setOnValueChangedListener(this);
        seekBar.setOnTouchListener(this);
        colorPicker.setOnColorChangedListener(this);
        colorPicker.setOnColorSelectedListener(this);
        colorPicker.setOnTouchListener(this);
        colorValBtn.setOnClickListener(this);
        powerBtn.setOnClickListener(this);
    }

    public long drawer_time = 0;
    public float preset_width = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v==colorPicker){      //大圈色盘
            IsColorLocked = false;//不锁定
            if (skipColorChange) LogUtil.e(LogUtil.CMD,"=== onTouch(): colorPicker ");
            skipColorChange=false;
        }else if (v==seekBar) {   //亮度滑条-快捷亮度
            IsColorLocked = true; //锁定
            if (skipColorChange) LogUtil.e(LogUtil.CMD,"=== onTouch(): seekBar ");
            skipColorChange=false;
        }
        return false;
    }

    /**
     * Expects the host activity to be a BaseFragmentActivity and the device info to be a
     * LightBean. The saved colour is sent only if the activity reports the light as on.
     */
    private void initData() {
        mContext = GlobalApplication.getContext();
        activity = (BaseFragmentActivity) getActivity();
        device=activity.getDevice();
        isPowerOn=activity.isPowerOn();
        lightBean = (LightBean)device.getDeviceInfo();
        drawer_time = Constants.PERSET_DRAWER_TIME;

        colors = Storage.getUserColors(mContext, device.getDevice_id());
        RefreshPowerState();
        loadDefaultView(false,false);
        SyncColorImmediately(!isPowerOn);
    }

    /**
     * Keeps the two largest channels and zeroes the smallest. Ties go to the earlier channel. For
     * example, r=10, g=200, b=90 takes the g>=b branch: G=200, then r<b gives R=0, B=90. Equal
     * r=g=b=100 gives R=100, G=100, B=0. Brightness is only stored, not applied to the channels,
     * and the device is not contacted.
     */
    public void handleColorAdjustment(int r, int g, int b, int brightness) {
        LogUtil.e(LogUtil.CMD, "=== ColorAdjust(before): RGB= "+r+","+g+","+b+", Br="+brightness);
        curProgress = brightness;

        //最大值合并逻辑......
        //r=255,g=255,b=50  -->  r=255,g=255,b=0
        if (r>=g){
            curR255=r;
            if (g>=b) {
                curG255=g; curB255=0;
            }else {
                curG255=0; curB255=b;
            }
        }else if (g>=b){
            curG255=g;
            if (r>=b) {
                curR255=r; curB255=0;
            }else {
                curR255=0; curB255=b;
            }
        }else {
            curB255=b;
            if (r>=g) {
                curR255=r; curG255=0;
            }else {
                curR255=0; curG255=g;
            }
        }

        // Here the lock colour copies the adjusted channels directly. The wheel callbacks instead
        // divide them by brightness.
        if (!IsColorLocked){//不锁定,锁定时可关
            lockR255=curR255;
            lockG255=curG255;
            lockB255=curB255;
        }

        // White and warm go back to 0-255 for the state string, for example 2500*255/5000 = 127.
        String stateTemp = "R:"+curR255+" G:"+curG255+" B:"+curB255 +" C:"+curWhite5000*255/5000+" W:"+curWarm5000*255/5000;
        MySpUtil.putString(mContext,"StateOn",device.getDevice_id()+"__StateTemp", stateTemp);
        LogUtil.e(LogUtil.CMD, "=== ColorAdjust( after): RGB= "+curR255+","+curG255+","+curB255+", Br="+curProgress);
    }

    /**
     * Brightness defaults to 100 and colour to Color.RED when nothing has been saved, so a first
     * run gives R=255, G=0, B=0 at 100%. With bfromDevice, the channels come from the last values
     * received from the device instead of the preferences. The view setters run while
     * skipColorChange is raised.
     */
    private void loadDefaultView(boolean bfromDevice, boolean bSetDefaultProgressCur) {
        skipColorChange=true;

        curProgress = MySpUtil.getInt(mContext, "StateOn", device.getDevice_id() + "__Key_Bright_Color", 100);
        if (bfromDevice){//读取设备默认设置,会根据设备RGB改变色盘
            handleColorAdjustment(lightBean.getRecvR(), lightBean.getRecvG(), lightBean.getRecvB(), curProgress);
            curWhite5000 = lightBean.getRecvW();
            curWarm5000 = lightBean.getRecvW();
        }else {//读取手机保存的默认设置
            int  color = MySpUtil.getInt(mContext,"StateOn",device.getDevice_id()+"__Key_Color",Color.RED);
            handleColorAdjustment(Color.red(color),Color.green(color),Color.blue(color),curProgress);
        }

        colorPicker.setColor(Color.argb(255,curR255,curG255,curB255));
        seekBar.setValue(curProgress/100.0f);
        colorValBtn.setColor(curR255,curG255,curB255);
        seekBar_Rate.setText(curProgress + "%");
        seekBar.setColor(Color.argb(255,curR255,curG255,curB255));
        colorEffect.setColor(getShadowColor());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
    }

    /**
     * When the light is off, the whole group of colour controls is hidden, not just disabled.
     */
    private void RefreshPowerState() {
        powerBtn.setSelected(isPowerOn);
        group_lightOn.setVisibility(isPowerOn?View.VISIBLE:View.GONE);
    }

    @Override //调色盘圆环 (单击,不变化)
    public void onColorSelected(int col) {
        if (skipColorChange) return;//用于忽略 initData() 执行 loadDefaultView() 引发的 颜色/亮度变化

        curR255=Color.red(col);
        curG255=Color.green(col);
        curB255=Color.blue(col);
        if (!IsColorLocked && curProgress>0){
            // The lock colour divides out the brightness so the shadow shows the undimmed hue. For
            // example, 120 at 80% gives 150. At 0% no hue is left, so the last one is kept.
            lockR255=curR255*100/curProgress;
            lockG255=curG255*100/curProgress;
            lockB255=curB255*100/curProgress;
        }

        seekBar_Rate.setText(curProgress + "%");
        colorValBtn.setColor(curR255, curG255, curB255);
        colorEffect.setColor(getShadowColor());

        int r = curR255 * 5000 / 255;
        int g = curG255 * 5000 / 255;
        int b = curB255 * 5000 / 255;
        LogUtil.e(LogUtil.CMD, "=== onColorSelectd():  RGBWM(5)= "+r+","+g+","+b+", "+curWhite5000+","+curWarm5000+"   RGBWM= "+curR255+","+curG255+","+curB255+", "+curWhite5000+","+curWarm5000+", Br="+curProgress
        +"\n       ------------------------------------------------------------------");
        boolean compensate = (curProgress>0)&&(curProgress<10)&&Globals.COMPENSATE;//是否启用亮度补偿
        if (compensate){
            r = (r*10)/curProgress;
            g = (g*10)/curProgress;
            b = (b*10)/curProgress;
        }
        device.sendCommand("{\"cmd\":6,\"r\":"+r+",\"g\":"+g+",\"b\":"+b+",\"w\":"+curWhite5000+",\"m\":"+curWarm5000+"}\r\n", 1);
        if (compensate){
            LogUtil.e(LogUtil.CMD, "=== onColorSelectd():  RGBWM(+)= "+r+","+g+","+b+", "+curWhite5000+","+curWarm5000+"   RGBWM= "+curR255+","+curG255+","+curB255+", "+curWhite5000+","+curWarm5000+", Br="+curProgress
                    +"\n       ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        }
        device.setCurrOperation(0);
        MySpUtil.putInt(mContext,"StateOn",device.getDevice_id()+"__Key_Color",Color.argb(255,curR255,curG255,curB255));
        lightState = "R:"+curR255+" G:"+curG255+" B:"+curB255 +" C:"+curWhite5000*255/5000+" W:"+curWarm5000*255/5000;
        SyncDevStateRealTime(mContext, true, lightState, 1);
    }

    @Override //调色盘圆环(按下变化,松开定格,连续回调)
    public void onColorChanged(int col) {
        if (skipColorChange) return;//用于忽略 initData() 执行 loadDefaultView() 引发的 颜色/亮度变化

        curR255=Color.red(col);
        curG255=Color.green(col);
        curB255=Color.blue(col);
        if (!IsColorLocked && curProgress>0){
            lockR255=curR255*100/curProgress;
            lockG255=curG255*100/curProgress;
            lockB255=curB255*100/curProgress;
        }
        seekBar_Rate.setText(curProgress + "%");
        colorValBtn.setColor(curR255, curG255, curB255);
        colorEffect.setColor(getShadowColor());

        //onColorChanged()在系统紧密循环发送的，必须断流，不然这个指令在丢列淹没真正需要立即执行的指令
        if (System.currentTimeMillis()-lastSendTime>CMD_INTERVAL) {
            lastSendTime = System.currentTimeMillis();
            int r = curR255 * 5000 / 255;
            int g = curG255 * 5000 / 255;
            int b = curB255 * 5000 / 255;
            LogUtil.e(LogUtil.CMD, "=== onColorChanged():  RGBWM(5)= " + r + "," + g + "," + b + ", " + curWhite5000 + "," + curWarm5000 + "   RGBWM= " + curR255 + "," + curG255 + "," + curB255 + ", " + curWhite5000 + "," + curWarm5000 + ", Br=" + curProgress);
            boolean compensate = (curProgress > 0) && (curProgress < 10) && Globals.COMPENSATE;//是否启用亮度补偿
            if (compensate) {
                r = (r * 10) / curProgress;
                g = (g * 10) / curProgress;
                b = (b * 10) / curProgress;
            }
            device.sendCommand("{\"cmd\":6,\"r\":" + r + ",\"g\":" + g + ",\"b\":" + b + ",\"w\":" + curWhite5000 + ",\"m\":" + curWarm5000 + "}\r\n", 3);
            if (compensate){
                LogUtil.e(LogUtil.CMD, "=== onColorChanged():  RGBWM(+)= " + r + "," + g + "," + b + ", " + curWhite5000 + "," + curWarm5000 + "   RGBWM= " + curR255 + "," + curG255 + "," + curB255 + ", " + curWhite5000 + "," + curWarm5000 + ", Br=" + curProgress);
            }
        }
        device.setCurrOperation(0);
    }

    /**
     * Alpha rises linearly from 50 at 0% to 200 at 100% brightness. For example, 45% gives 50 +
     * (int)(0.45*150) = 117. The RGB comes from the lock colour, not the current one, so it keeps
     * its hue while the bar dims.
     */
    private int getShadowColor() {
        float progress = curProgress/100.00f;  // 90% -> A =135+50, R,G,B正常
        int  alpha = 50+(int)(progress*150);
        LogUtil.e(LogUtil.ALPHA, "彩光Alpha: "+(int)(progress*100)+"% => A:"+alpha+", RGB:" + lockR255 +","+lockG255+","+lockB255);
        return Color.argb(alpha,lockR255,lockG255,lockB255);
    }

    /**
     * A null lightState leaves the stored state string unchanged. In every case, a real-time event
     * carrying the device id and the on/off flag is broadcast.
     */
    private void SyncDevStateRealTime(Context mContext, boolean onOff, String lightState, int powerState) {
        lastPowerState = powerState;
        if (lightState!=null) MySpUtil.putString(mContext,"StateOn",device.getDevice_id()+"__StateTemp", lightState);
        BulbEvent.sendRealTimeEvent(device.getDevice_id(),onOff);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ui4_color_power_btn://开关灯
                IsColorLocked = false;//不锁定
                if (!isPowerOn){
                    device.turnOn();
                    isPowerOn = true;
                    loadDefaultView(false,false);
                }else {
                    device.turnOff();
                    isPowerOn=false;
                    MySpUtil.putInt(mContext,"StateOn",device.getDevice_id()+"__Key_Bright_Color",curProgress);
                    MySpUtil.putInt(mContext,"StateOn",device.getDevice_id()+"__Key_Color",Color.argb(255,curR255,curG255,curB255));
                }

                RefreshPowerState();
                SyncDevStateRealTime(mContext, isPowerOn, null, isPowerOn?1:0);
                break;
            case R.id.ui4_color_layout_rgb://打开色彩的全屏编辑面板
                IsColorLocked = false;//不锁定
                int[] colorsComp = colorValBtn.getColor();
                new XPopup.Builder(mContext).dismissOnTouchOutside(false)
                        .asCustom(new ColorSetupFullSceenPopup(getContext(), device,colorsComp[0],colorsComp[1],colorsComp[2],curProgress, new ColorSetupFullSceenPopup.Listener() {

                            @Override
                            public void onColorChanged(int r, int g, int b, int brightness, boolean save) {
                                // The popup gives the channels without brightness; the fragment's are scaled by it.
                                handleColorAdjustment(r*brightness/100,g*brightness/100,b*brightness/100,brightness);
                                SyncColorImmediately(false);
                            }
                        })).show();
                break;
        }
    }

    private ArrayList<UserColorBean> colors;
    @Override //不停的顺序回调
    public void onValueChanged(int progress) {
        if (skipColorChange) return;//用于忽略 initData() 执行 loadDefaultView() 引发的 颜色/亮度变化

        curProgress = progress;

        colorEffect.setColor(getShadowColor());
        seekBar_Rate.setText(curProgress + "%");
    }

    @Override //松手后回调指定Progress值
    public void onValueSelected(int progress) {
        if (skipColorChange) return;//用于忽略 initData() 执行 loadDefaultView() 引发的 颜色/亮度变化

        curProgress = progress;
        colorEffect.setColor(getShadowColor());
        seekBar_Rate.setText(curProgress + "%");
        MySpUtil.putInt(mContext,"StateOn",device.getDevice_id()+"__Key_Bright_Color",curProgress);
        SyncDevStateRealTime(mContext, progress!=0, lightState,progress==0?0:1);

       //结束一次操作，重置ColorPicker的状态
       colorPicker.skipChangedColorTest();
       lastSendTime=0;//清除对发送指令的断流限制
    }

    public int getCurProgress() {
        return curProgress;
    }
    public int getCurR255() {
        return curR255;
    }
    public int getCurG255() {
        return curG255;
    }
    public int getCurB255() {
        return curB255;
    }
    public int getCurWhite5000() {
        return curWhite5000;
    }
    public int getCurWarm5000() {
        return curWarm5000;
    }
    /**
     * Returns the int code 4 when powered on and 5 when off.
     */
    public int getPowerOn() {
        return isPowerOn?4:5;
    }
    public boolean isPowerOn() {
        return isPowerOn;
    }
}
