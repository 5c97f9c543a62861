/*
 * Each socket loop runs on its own daemon thread and ends only when close makes its blocking
 * receive or accept throw; a connection's reader ends when the app closes that connection, and
 * each cmd 16 starts about 10 s of announcements, 20 sends 500 ms apart, on their own socket that
 * close leaves alone.
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import led.am.doit.dohome.Utilities.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a Wi-Fi light (a device this machine lacks), on loopback. It answers "cmd=ping" on
 * UDP 6091 with its pong line, takes JSON command lines on TCP Constants.DEVICE_CMD_PORT, keeps
 * r/g/b/w/m (cmd 6) and on/off (cmd 5) from them and prints each change. Given the router
 * (cmd 16) it answers with what it took and then announces itself with its pong line on the app's
 * UDP port (Constants.APP_UDP_PORT) of the sender, as a light that joined the router does.
 */
public class LightStandIn implements Closeable {
    public static final int PING_PORT = 6091;

    public final String deviceId;
    public final String deviceName;
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public volatile int r, g, b, w, m;
    public volatile boolean on;
    /** The last cmd 16: the router's ssid and password and the time zone it was given. */
    public volatile JSONObject router;

    private DatagramSocket udp;
    private ServerSocket tcp;

    public LightStandIn(String deviceId, String deviceName) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
    }

    public String pong() {
        return "cmd=pong&device_id=" + deviceId + "&device_key=k" + deviceId.hashCode() + "&device_name=" + deviceName
                + "&company_id=1&device_type=1\r\n";
    }

    public LightStandIn start() throws IOException {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(PING_PORT));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Constants.DEVICE_CMD_PORT));
        daemon(this::answerPings);
        daemon(this::acceptCommands);
        return this;
    }

    private void answerPings() {
        byte[] buf = new byte[512];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                if (new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8).startsWith("cmd=ping")) {
                    byte[] pong = pong().getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(pong, pong.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException closed) {
        }
    }

    private void acceptCommands() {
        try {
            while (true) {
                Socket client = tcp.accept();
                daemon(() -> readCommands(client));
            }
        } catch (IOException closed) {
        }
    }

    private void readCommands(Socket client) {
        try (Socket c = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null)
                handle(c, line);
        } catch (IOException closed) {
        }
    }

    protected void handle(Socket client, String line) throws IOException {
        commands.add(line);
        try {
            JSONObject json = new JSONObject(line);
            switch (json.getInt("cmd")) {
                case 5:
                    on = json.getInt("op") == 1;
                    break;
                case 6:
                    r = json.optInt("r");
                    g = json.optInt("g");
                    b = json.optInt("b");
                    w = json.optInt("w");
                    m = json.optInt("m");
                    break;
                case 16:
                    router = json;
                    String reply = "{\"cmd\":16,\"ssid\":" + JSONObject.quote(json.getString("ssid")) + ",\"pass\":"
                            + JSONObject.quote(json.getString("pass")) + ",\"dev_id\":\"" + deviceId + "\"}\r\n";
                    client.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                    System.out.println("[light " + deviceId + "] joins " + json.getString("ssid"));
                    InetAddress app = client.getInetAddress();
                    daemon(() -> announce(app));
                    return;
                default:
                    return;
            }
            System.out.println("[light " + deviceId + "] on=" + on + " r=" + r + " g=" + g + " b=" + b + " w=" + w + " m=" + m);
        } catch (JSONException e) {
            System.out.println("[light " + deviceId + "] not a command: " + line);
        }
    }

    private void announce(InetAddress app) {
        byte[] pong = pong().getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            for (int i = 0; i < 20; i++) {
                s.send(new DatagramPacket(pong, pong.length, app, Constants.APP_UDP_PORT));
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() {
        if (udp != null) udp.close();
        try {
            if (tcp != null) tcp.close();
        } catch (IOException ignored) {
        }
    }
}
