package led.am.doit.dohome.Interface;

public interface UdpScanInterface {
    /** One datagram's text, called on the scan thread. */
    void scanDone(String data);
}
