/*
 * Receives UDP datagrams on Constants.APP_UDP_PORT on its own thread and passes each one's text,
 * decoded as UTF-8, to the listener; setListener must be called before start(). setStop sets a
 * flag and closes the socket, which ends a blocked receive with an exception the thread ignores.
 */
package led.am.doit.dohome.Service.Configure;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import led.am.doit.dohome.Utilities.Constants;

/**
 * Listens on the app's UDP port (Constants.APP_UDP_PORT) and hands every datagram's text to the
 * listener until setStop().
 */
public class UdpReceiveThread extends Thread {

    public interface Listener {
        void onReceiveUdpDatas(String str);
    }

    private Listener listener;
    private volatile DatagramSocket socket;
    private volatile boolean stop;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Created unbound so that address reuse can be turned on before the bind.
        try (DatagramSocket s = new DatagramSocket(null)) {
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(Constants.APP_UDP_PORT));
            socket = s;
            // Covers a setStop that ran before the socket was stored: that call found socket null
            // and closed nothing.
            if (stop)
                return;
            // Longer datagrams are cut to these 1024 bytes; the buffer is reused for every packet.
            byte[] buf = new byte[1024];
            while (!stop) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                s.receive(packet);
                // Only the received length is decoded, so leftover bytes from an earlier, longer
                // packet are not included.
                listener.onReceiveUdpDatas(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // closed by setStop
        }
    }

    public void setStop() {
        stop = true;
        if (socket != null)
            socket.close();
    }
}
