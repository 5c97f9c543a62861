/*
 * Runs one pairing step on its own thread. It reads the Wi-Fi gateway from DHCP and makes up to
 * three TCP tries to that address on Constants.DEVICE_CMD_PORT. Each try sends the router command
 * and reads one reply line, which is reported before setState(2). A failed try waits a second and
 * retries; after the last one configFail gets the final error. setContext, setListener and
 * setRouterCmd must all be called before start(), and forceStop ends the thread without a failure
 * report.
 */
package led.am.doit.dohome.Service.Configure;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import led.am.doit.dohome.R;
import led.am.doit.dohome.Utilities.Constants;
import led.am.doit.dohome.Utilities.Utils;

/**
 * Pairing step 2: connects to the light's hotspot (the Wi-Fi gateway) on its command port, sends
 * the router command and hands the light's reply on, then moves the pairing to state 2. A failed
 * try is repeated; after the last one the pairing fails with the reason.
 */
public class SocketConnectThread extends Thread {
    private static final int TRIES = 3;
    /**
     * Milliseconds, used both for connecting and for waiting for the reply.
     */
    private static final int TIMEOUT = 5000;

    public interface Listener {
        void showTips(int messageId);

        void configFail(String subTitle, String info);

        void setSubMessage(String subMsg);

        void setMessage(String cmd);

        void setState(int state);

        void setSocketconnectThreadNull();

        void getSocketResponse(String responseJSON);
    }

    private Context context;
    private Listener listener;
    private String routerCmd;
    private volatile boolean stop;
    /**
     * The current try's socket, kept so forceStop can close it from another thread and end a
     * blocked connect or read.
     */
    private volatile Socket socket;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setRouterCmd(String routerCmd) {
        this.routerCmd = routerCmd;
    }

    @Override
    public void run() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        InetAddress gateway = Utils.toInetAddress(dhcp == null ? 0 : dhcp.gateway);
        IOException failure = null;
        for (int attempt = 1; attempt <= TRIES && !stop; attempt++) {
            // Shows the target and the try number, for example "(2)" on the second try.
            listener.setSubMessage("TCP " + gateway.getHostAddress() + ":" + Constants.DEVICE_CMD_PORT + " (" + attempt + ")");
            try (Socket s = new Socket()) {
                socket = s;
                s.connect(new InetSocketAddress(gateway, Constants.DEVICE_CMD_PORT), TIMEOUT);
                s.setSoTimeout(TIMEOUT);
                OutputStream out = s.getOutputStream();
                out.write(routerCmd.getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Returns at the first line break or when the device closes; if neither comes
                // within TIMEOUT the read throws and the try fails.
                String reply = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                // A device that closes without sending anything counts as a failed try.
                if (reply == null)
                    throw new IOException("closed by the device");
                listener.setSubMessage("Reply: " + reply);
                listener.getSocketResponse(reply);
                listener.setState(2);
                // Success ends the thread at once; try-with-resources closes the socket.
                return;
            } catch (IOException e) {
                failure = e;
                // After forceStop there is no pause, and the loop condition then ends the retries.
                if (!stop)
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
            }
        }
        // Reached when every try failed or after a stop; a stop reports nothing. After three
        // failures, failure holds the last try's exception.
        if (!stop)
            listener.configFail(context.getString(R.string.create_conn_with_dev), context.getString(R.string.conn_dev_failed) + ": " + failure.getMessage());
    }

    public void forceStop() {
        // Set before closing, so the IOException the close causes in run() is neither retried nor
        // reported.
        stop = true;
        Socket s = socket;
        try {
            if (s != null)
                s.close();
        } catch (IOException ignored) {
        }
    }
}
