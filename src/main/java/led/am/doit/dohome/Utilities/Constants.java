package led.am.doit.dohome.Utilities;

public class Constants {
    //预设抽屉动画时长(ms)
    public static final long PERSET_DRAWER_TIME = 300;

    //灯的TCP指令端口
    public static int DEVICE_CMD_PORT = 5555;
}
