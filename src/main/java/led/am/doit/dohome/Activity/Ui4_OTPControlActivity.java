package led.am.doit.dohome.Activity;

/**
 * Control screen of a group light (OTPLight): the same colour page as any light.
 */
public class Ui4_OTPControlActivity extends Ui4_DeviceControlActivity {
}
