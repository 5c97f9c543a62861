/*
 * Process-wide settings and shared values, kept as public static fields that are not final. Any
 * class can read or change them at runtime, and nothing here synchronizes those writes. They hold
 * debug switches, UI layout limits and style options, the current network credentials, time-sync
 * state, and the order of effect icons.
 */
package led.am.doit.dohome.Global;

import java.util.Date;

import led.am.doit.dohome.R;

public class Globals {

    //调试log开关
    public static boolean DEBUG                            = false;

    public static boolean UPGRADE_FROM_APP                 = true;

    //当前wifi的网络id
    public static String gBssid                           = "null";
    //当前手机连接的wifi名称
    public static String gSsid                            = "null";
    public static String gPassword                        = "null";
    public static int gMaxTabIndex_Homekit                 = 8;
    //音箱、设备显示界面的tab按钮数量
    public static int gMaxTabIndex_DoHome                  = 10;
    //音箱、设备显示界面的版面上最多可以显示的设备数量
    public static int gMaxPageSize                        = 10;

    //音箱、设备显示界面的详细信息，调试使用
    public static boolean ShowTips                         = false;
    //登录界面的“跳过”按钮，调试使用
    public static boolean ShowLoginDialog                  = true;

    //规则内的语音播报是英文，而其他部分（如温湿度等）为中文
    public static boolean COMPENSATE                       = true;

    //Timer，是否打开LocalTime的time out事件的测试开关
    public static boolean TIMER_LOCAL_TIME_OUT_TEST        = false;

    //是否显示DoHome中的RGB在线/离线状态
    public static boolean SHOW_DEV_STATE_RGB                   = false;

    /**
     * 样式1：取值：1。
     * 样式2：取值：2。
     * 样式3：取值：3 （缺省值）。
     */
    public static int Style_UI                           = 3;

    //蓝牙开关 IBulb
    public static boolean OtpSendState                     = false;

    //是否简单显示日期
    public static boolean SHOW_SIMPLE_DATE                     = false;


    public static String profileData;//配网的信息（手机处使用）保存在这里备用
    /**
     * Holds two slots that a callback fills in.
     */
    public static int[] LocTimeZone = new int[2];//保存时区码 静态变量用来做回调
    public static boolean SyncTimeComplete = false;//同步标志
    public static Date BeijingDate = null;      //北京时间存在这里
    /**
     * Milliseconds added to correct the device's reported time. It starts at 0, meaning no
     * correction.
     */
    public static long TIME_OFFSET = 0;         //补偿SP3现在时间时（SP3的系统UTC时间在某些时候还差昨天的数）
    /**
     * Offset used when converting a device countdown into the device's standard time. It starts at
     * 0.
     */
    public static long TIME_OFFSET_TO_DEV_STANDARD_TIME = 0;  //设备的沙漏倒计时转换成设备的标准时间时


    /**
     * Twelve drawable ids in a fixed order, so valid indexes run from 0 to 11, and any other index
     * throws ArrayIndexOutOfBoundsException. Reordering the entries changes which icon each index
     * shows.
     */
    public static int[] CUSTOM_ICON = {
            R.drawable.eff_red_blink,
            R.drawable.eff_green_blink,
            R.drawable.eff_blue_blink,
            R.drawable.eff_red_gradient,
            R.drawable.eff_green_gradient,
            R.drawable.eff_blue_gradient,
            R.drawable.eff_rgb_gradient,
            R.drawable.eff_rgb_fading,
            R.drawable.eff_rgb_blink,
            R.drawable.eff_color_gradient,
            R.drawable.eff_color_fading,
            R.drawable.eff_color_blink,
    };

}
