package led.am.doit.dohome.Networking;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import led.am.doit.dohome.Interface.UdpScanInterface;
import led.am.doit.dohome.Utilities.LogUtil;
import led.am.doit.dohome.Utilities.Utils;

/**
 * Sends a message to the Wi-Fi's broadcast address at the given port when started and at each
 * udpSend(), and hands every answer to the listener until setStop().
 */
public class UdpScan extends Thread {
    private static final String TAG = "UdpScan";

    private final Context context;
    private final byte[] message;
    private final int port;
    private final UdpScanInterface listener;
    private volatile DatagramSocket socket;
    private volatile boolean stop;
    private volatile InetAddress lastAddress;

    public UdpScan(Context context, String message, int port, UdpScanInterface listener) {
        this.context = context.getApplicationContext();
        this.message = message.getBytes(StandardCharsets.UTF_8);
        this.port = port;
        this.listener = listener;
    }

    /** The sender of the datagram being handed to the listener. */
    public InetAddress getLastAddress() {
        return lastAddress;
    }

    @Override
    public void run() {
        try (DatagramSocket s = new DatagramSocket()) {
            s.setBroadcast(true);
            socket = s;
            send();
            byte[] buf = new byte[1024];
            while (!stop) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                s.receive(packet);
                lastAddress = packet.getAddress();
                listener.scanDone(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            if (!stop)
                LogUtil.e(TAG, "scan ended: " + e);
        }
    }

    /** Sends the message again, off the caller's thread. */
    public void udpSend() {
        new Thread(this::send).start();
    }

    public void setStop() {
        stop = true;
        if (socket != null)
            socket.close();
    }

    private void send() {
        DatagramSocket s = socket;
        InetAddress broadcast = broadcastAddress();
        if (s == null || broadcast == null)
            return;
        try {
            s.send(new DatagramPacket(message, message.length, broadcast, port));
        } catch (IOException e) {
            LogUtil.e(TAG, "send failed: " + e);
        }
    }

    /** The broadcast address of the phone's Wi-Fi, or null without a Wi-Fi address. */
    private InetAddress broadcastAddress() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
        if (dhcp == null || dhcp.ipAddress == 0)
            return null;
        return Utils.toInetAddress((dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask);
    }
}
