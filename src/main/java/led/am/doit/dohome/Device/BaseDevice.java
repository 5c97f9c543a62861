/*
 * Represents one LAN light, built from its DeviceBean, holding its address, power flag and last
 * reported colour. Every command goes to a single-thread executor, so commands leave in call order
 * and off the caller's thread. The worker opens a TCP socket on the first write and reuses it. A
 * failed connect or write closes the socket, and one retry opens a fresh one; a second failure
 * drops the command. setAddress must come first, because commands queued while the address is null
 * are logged and discarded.
 */
package led.am.doit.dohome.Device;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import led.am.doit.dohome.Bean.DeviceBean;
import led.am.doit.dohome.Bean.LightBean;
import led.am.doit.dohome.Utilities.Constants;
import led.am.doit.dohome.Utilities.LogUtil;

/**
 * A light on the LAN. Commands are JSON lines written, in order, on a TCP connection to the light's
 * address at Constants.DEVICE_CMD_PORT; a broken connection is opened again once per command.
 */
public class BaseDevice {
    /**
     * Power commands are JSON lines ending in CR LF.
     */
    private static final String CMD_POWER_ON = "{\"cmd\":5,\"op\":1}\r\n";
    private static final String CMD_POWER_OFF = "{\"cmd\":5,\"op\":0}\r\n";

    private final DeviceBean bean;
    private final LightBean deviceInfo = new LightBean();
    /**
     * Only this one worker thread ever touches socket, so writes are sequential and socket needs
     * no lock.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the pong handler sets it on the UDP thread while the worker thread reads
     * it.
     */
    private volatile InetAddress address;
    private Socket socket;
    private boolean local;
    /**
     * Volatile because turnOn, turnOff and BulbEvent set it on various threads while screens read
     * it.
     */
    private volatile boolean powerOn;
    private int currOperation;

    public BaseDevice(DeviceBean bean) {
        this.bean = bean;
    }

    public String getDevice_id() {
        return bean.getDeviceId();
    }

    public String getDevice_name() {
        return bean.getDeviceName();
    }

    public Object getDeviceInfo() {
        return deviceInfo;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    /** 0: colour, set after each colour change. */
    public void setCurrOperation(int operation) {
        currOperation = operation;
    }

    public void turnOn() {
        // The flag changes immediately, before the command is queued, so screens show the new
        // state even if the send later fails.
        powerOn = true;
        sendCommand(CMD_POWER_ON, 1);
    }

    public void turnOff() {
        powerOn = false;
        sendCommand(CMD_POWER_OFF, 1);
    }

    public void sendCommand(String cmd) {
        sendCommand(cmd, 1);
    }

    /**
     * type 1 is a single change, 3 one of a stream (colour ring, music); both go out in order.
     */
    public void sendCommand(final String cmd, final int type) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.e(LogUtil.CMD, "send(" + type + ") to " + address + ": " + cmd.trim());
                if (address == null)
                    return;
                // Two attempts: the first may fail on a socket the light has already closed, and
                // after closeSocket the second connects anew.
                for (int attempt = 0; attempt < 2; attempt++) {
                    try {
                        write(cmd);
                        return;
                    } catch (IOException e) {
                        LogUtil.e(LogUtil.CMD, "send failed: " + e);
                        closeSocket();
                    }
                }
            }
        });
    }

    private void write(String cmd) throws IOException {
        if (socket == null) {
            socket = new Socket();
            // The connect waits up to 3000 ms before failing with an IOException, which counts as
            // a failed attempt.
            socket.connect(new InetSocketAddress(address, Constants.DEVICE_CMD_PORT), 3000);
        }
        OutputStream out = socket.getOutputStream();
        out.write(cmd.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void closeSocket() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }
}
