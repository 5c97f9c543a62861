/*
 * Holds values used across the app. Only the drawer time is final, so any code may reassign the
 * ports and the server base at runtime.
 */
package led.am.doit.dohome.Utilities;

public class Constants {
    //预设抽屉动画时长(ms)
    public static final long PERSET_DRAWER_TIME = 300;

    //灯的TCP指令端口
    public static int DEVICE_CMD_PORT = 5555;

    //App监听设备UDP广播的端口
    public static int APP_UDP_PORT = 6095;

    //厂商服务器(scheme+host)
    public static String VENDOR_SERVER = "https://api.vendor.example";
}
