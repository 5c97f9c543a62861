package led.am.doit.dohome.Bean;

/**
 * The colour a light last reported (R, G, B 0-255, W 0-5000); 0 until it reports one.
 */
public class LightBean {
    private int recvR;
    private int recvG;
    private int recvB;
    private int recvW;

    public int getRecvR() {
        return recvR;
    }

    public int getRecvG() {
        return recvG;
    }

    public int getRecvB() {
        return recvB;
    }

    public int getRecvW() {
        return recvW;
    }
}
