/*
 * Robolectric tests of colour control for one light. Each test starts a LightStandIn under a fresh
 * name, drives the control screen against it, and waits for the JSON commands it records. The
 * tests cover power on and off, taps on the ring and the brightness bar turned into cmd 6 messages
 * with channels scaled from 0-255 to 0-5000, per-light saved state, the RGB popup's Save and Back,
 * and ColorFragment4's channel rules and send throttle.
 */
package led.am.doit.dohome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.ValueBar;
import com.lxj.xpopup.core.BasePopupView;

import java.net.InetAddress;

import led.am.doit.dohome.Activity.MainActivity;
import led.am.doit.dohome.Activity.Ui4_DeviceControlActivity;
import led.am.doit.dohome.Bean.DeviceBean;
import led.am.doit.dohome.Component.ColorValueBtn;
import led.am.doit.dohome.Device.BaseDevice;
import led.am.doit.dohome.Device.DeviceManager;
import led.am.doit.dohome.Fragment.ColorFragment4;
import led.am.doit.dohome.Fragment.DeviceFragment;
import led.am.doit.dohome.MyView.Popup.ColorSetupFullSceenPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.LightStandIn;

@RunWith(RobolectricTestRunner.class)
public class ColorControlTest {

    private LightStandIn light;

    @Before
    public void setUp() throws Exception {
        TestEnv.loopbackWifi();
        // The suffix is nanoTime modulo 1000, so each run uses a name from Lamp_0 to Lamp_999.
        light = new LightStandIn("a1b2c3_DT-WYRGB", "Lamp_" + System.nanoTime() % 1000).start();
    }

    @After
    public void tearDown() {
        // Stops the UDP listening thread and closes the light, so the next test starts without
        // them.
        DeviceFragment.stopUdpThread();
        light.close();
    }

    private static int alpha(View shadow) {
        // Reads the alpha of the shadow's solid fill, so the background must be a GradientDrawable
        // with a colour set.
        return Color.alpha(((GradientDrawable) shadow.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void colourControlFromTheList() {
        Ui4_DeviceControlActivity control = TestEnv.openLight(light);
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.device_list);
        // The list's first device reads OFF before power is pressed.
        assertTrue(String.valueOf(list.getAdapter().getItem(0)).endsWith("OFF"));

        View power = control.findViewById(R.id.ui4_color_power_btn);
        power.performClick();
        // Commands reach the light asynchronously, so the test waits on its state instead of
        // checking at once.
        TestEnv.waitFor("light on", () -> light.on);
        assertTrue(power.isSelected());
        assertEquals(View.VISIBLE, control.findViewById(R.id.ui4_color_picker).getVisibility());

        // A tap at the top of the ring: hue 90 at full value, (127,255,0) scaled to 0-5000.
        ColorPicker picker = control.findViewById(R.id.ui4_color_picker);
        // Touches the top centre of the ring, at x equal to half the width and y equal to 0.
        TestEnv.touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, 0);
        TestEnv.touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 2f, 0);
        int c = picker.getColor();
        // Builds the expected text from the picked colour, so rounding of red is allowed for. For
        // example, red 127 gives 127*5000/255 = 2490 and green 255 gives 5000.
        String expected = "{\"cmd\":6,\"r\":" + Color.red(c) * 5000 / 255 + ",\"g\":5000,\"b\":0,\"w\":0,\"m\":0}";
        TestEnv.waitFor("picked colour", () -> light.commands.contains(expected));

        // The bar at 5%: the percentage and shadow follow, and the next colour is compensated.
        ValueBar bar = control.findViewById(R.id.ui4_color_seekbar);
        View shadow = control.findViewById(R.id.ui4_color_effect);
        // The shadow alpha is 200 with the bar full and must become 57 at 5%.
        assertEquals(200, alpha(shadow));
        // y is 1 so the touch lands inside the bar; x is 5% of its width.
        TestEnv.touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.05f, 1);
        TestEnv.touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.05f, 1);
        assertEquals("5%", ((TextView) control.findViewById(R.id.ui4_color_seekbar_rate)).getText().toString());
        assertEquals(57, alpha(shadow));
        TestEnv.touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, 0);
        int dim = picker.getColor();
        // At 5%, each channel is first scaled to 0-5000 and then multiplied by 10/5. For example,
        // green 13 gives 13*5000/255 = 254, and then 508. Integer steps run in this order to match
        // the app's truncation.
        String compensated = "{\"cmd\":6,\"r\":" + Color.red(dim) * 5000 / 255 * 10 / 5 + ",\"g\":" + Color.green(dim) * 5000 / 255 * 10 / 5 + ",\"b\":0,\"w\":0,\"m\":0}";
        TestEnv.waitFor("compensated colour", () -> light.commands.contains(compensated));
        // The up event comes after the wait, so the command checked above came from the down
        // event.
        TestEnv.touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 2f, 0);

        // Kept per light in "StateOn": a new screen for the light shows them again.
        control.finish();
        // The new screen must restore the 5% and the colour kept for this light.
        Ui4_DeviceControlActivity again = TestEnv.openLight(light);
        assertEquals("5%", ((TextView) again.findViewById(R.id.ui4_color_seekbar_rate)).getText().toString());
        int[] rgb = ((ColorValueBtn) again.findViewById(R.id.ui4_color_layout_rgb)).getColor();
        // The RGB button shows the dim colour's red and green, with blue at 0.
        assertArrayEquals(new int[]{Color.red(dim), Color.green(dim), 0}, rgb);

        again.findViewById(R.id.ui4_color_power_btn).performClick();
        TestEnv.waitFor("light off", () -> !light.on);
        // The list from the main screen must show OFF again after the light is switched off.
        assertTrue(String.valueOf(list.getAdapter().getItem(0)).endsWith("OFF"));
    }

    @Test
    public void rgbPopupSendsSavesAndBackOnlyCloses() throws Exception {
        Ui4_DeviceControlActivity control = TestEnv.openLight(light);
        control.findViewById(R.id.ui4_color_power_btn).performClick();
        TestEnv.waitFor("light on", () -> light.on);

        control.findViewById(R.id.ui4_color_layout_rgb).performClick();
        // Finds the popup view attached to the window's decor view.
        View popup = popupOf(control);
        ((SeekBar) popup.findViewById(R.id.color_popup_blue_slider)).setProgress(100);
        // Red 255 and blue 255 at 100%: 255*100*50/255 = 5000 each.
        String magenta = "{\"cmd\":6,\"r\":5000,\"g\":0,\"b\":5000,\"w\":0,\"m\":0}";
        TestEnv.waitFor("slider colour", () -> light.commands.contains(magenta));

        // Save closes the popup, stores 255, 0, 255 on the RGB button and sends the colour again.
        popup.findViewById(R.id.topbar_right_text).performClick();
        assertNull(popupOf(control));
        assertArrayEquals(new int[]{255, 0, 255}, ((ColorValueBtn) control.findViewById(R.id.ui4_color_layout_rgb)).getColor());
        // There are two magenta commands: one from the slider and one from Save.
        TestEnv.waitFor("saved colour synced", () -> light.commands.stream().filter(magenta::equals).count() == 2);

        control.findViewById(R.id.ui4_color_layout_rgb).performClick();
        // The command count is recorded before Back, for the comparison after it.
        int count = light.commands.size();
        popupOf(control).findViewById(R.id.topbar_left).performClick();
        assertNull(popupOf(control));
        // The pause gives any command that Back sent time to arrive. An unchanged count and colour
        // show that Back only closes the popup.
        Thread.sleep(300);
        assertEquals(count, light.commands.size());
        assertArrayEquals(new int[]{255, 0, 255}, ((ColorValueBtn) control.findViewById(R.id.ui4_color_layout_rgb)).getColor());

        // Saved in the popup at 40%, the ring then gives its colours at the bar's 40%.
        ValueBar bar = control.findViewById(R.id.ui4_color_seekbar);
        ColorPicker picker = control.findViewById(R.id.ui4_color_picker);
        TestEnv.touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.4f, 1);
        TestEnv.touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.4f, 1);
        control.findViewById(R.id.ui4_color_layout_rgb).performClick();
        // The popup shows the colour without the brightness; its Save gives the light that colour at 40%.
        assertEquals("255", ((TextView) popupOf(control).findViewById(R.id.color_popup_red_value)).getText().toString());
        // Only commands sent after this index are searched, so the earlier magenta does not count.
        int saved = light.commands.size();
        popupOf(control).findViewById(R.id.topbar_right_text).performClick();
        // At 40%, each channel of 255 gives 255*40*50/255 = 2000.
        String magenta40 = "{\"cmd\":6,\"r\":2000,\"g\":0,\"b\":2000,\"w\":0,\"m\":0}";
        TestEnv.waitFor("saved at 40%", () -> light.commands.subList(saved, light.commands.size()).contains(magenta40));
        TestEnv.touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, 0);
        TestEnv.touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 2f, 0);
        int c = picker.getColor();
        // Green is 255 * 0.4 = 102, so the ring now gives colours at the bar's 40%.
        assertEquals(102, Color.green(c));
        // 102*5000/255 = 2000 exactly, and no compensation applies at 40%; that factor is 10/5 at
        // 5% and 10 at 1%.
        String green = "{\"cmd\":6,\"r\":" + Color.red(c) * 5000 / 255 + ",\"g\":2000,\"b\":0,\"w\":0,\"m\":0}";
        TestEnv.waitFor("green at 40%", () -> light.commands.contains(green));

        // The bar's left end is 1%, never 0: a ring tap and the RGB popup still work.
        TestEnv.touch(bar, MotionEvent.ACTION_DOWN, 0, 1);
        TestEnv.touch(bar, MotionEvent.ACTION_UP, 0, 1);
        // The bar's left end reads 1%.
        assertEquals("1%", ((TextView) control.findViewById(R.id.ui4_color_seekbar_rate)).getText().toString());
        TestEnv.touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, 0);
        TestEnv.touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 2f, 0);
        int dim = picker.getColor();
        // At 1% each scaled channel is multiplied by 10.
        String darkest = "{\"cmd\":6,\"r\":" + Color.red(dim) * 5000 / 255 * 10 + ",\"g\":" + Color.green(dim) * 5000 / 255 * 10 + ",\"b\":0,\"w\":0,\"m\":0}";
        TestEnv.waitFor("colour at 1%", () -> light.commands.contains(darkest));
        control.findViewById(R.id.ui4_color_layout_rgb).performClick();
        // The RGB popup still opens at 1%.
        assertNotNull(popupOf(control));
    }

    @Test
    public void colourRulesFloorAndThrottle() throws Exception {
        // Creates the device directly and gives it the loopback address, so commands reach the
        // light without discovery.
        BaseDevice dev = DeviceManager.shareInstance().createDevice(new DeviceBean(light.deviceId, light.deviceName, "k", 1, 1));
        dev.setAddress(InetAddress.getLoopbackAddress());
        // The screen reads the light's id from the "bundle" extra, under the key "devId".
        Ui4_DeviceControlActivity control = Robolectric.buildActivity(Ui4_DeviceControlActivity.class,
                new Intent().putExtra("bundle", bundleOf(light.deviceId))).setup().get();
        // The colour fragment is expected to be the screen's first fragment.
        ColorFragment4 fragment = (ColorFragment4) control.getSupportFragmentManager().getFragments().get(0);

        // handleColorAdjustment keeps the two largest channels; a three-way tie drops blue.
        int[][] cases = {{255, 255, 50, 255, 255, 0}, {100, 50, 200, 100, 0, 200}, {10, 200, 30, 0, 200, 30}, {9, 9, 9, 9, 9, 0}};
        // Each row holds the input r, g, b and the expected result. For example, 100, 50, 200
        // keeps 200 and 100 and drops green to 0.
        for (int[] k : cases) {
            fragment.handleColorAdjustment(k[0], k[1], k[2], 40);
            assertArrayEquals(new int[]{k[3], k[4], k[5]}, new int[]{fragment.getCurR255(), fragment.getCurG255(), fragment.getCurB255()});
            // The progress passed in is stored unchanged.
            assertEquals(40, fragment.getCurProgress());
        }

        // The popup never lets all three channels reach 0: the channel moved last stays at 1.
        ColorSetupFullSceenPopup popup = new ColorSetupFullSceenPopup(control, dev, 0, 0, 60, 100, null);
        popup.show();
        ((SeekBar) popup.findViewById(R.id.color_popup_blue_slider)).setProgress(0);
        // Dragging blue to 0 shows 1, and AdjustProgress gives the same floor of 1 for a request
        // of 0.
        assertEquals("1", ((TextView) popup.findViewById(R.id.color_popup_blue_value)).getText().toString());
        assertEquals(1, popup.AdjustProgress(3, 0));
        // Dismissing the popup lets later touches reach the screen.
        popup.dismiss();

        // Dragging the ring sends at most once per CMD_INTERVAL.
        control.findViewById(R.id.ui4_color_power_btn).performClick();
        TestEnv.waitFor("light on", () -> light.on);
        ColorPicker picker = control.findViewById(R.id.ui4_color_picker);
        TestEnv.touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, 0);
        // This move to the left middle comes within CMD_INTERVAL of the down event's send.
        TestEnv.touch(picker, MotionEvent.ACTION_MOVE, 0, picker.getHeight() / 2f);
        Thread.sleep(ColorFragment4.CMD_INTERVAL + 50);
        TestEnv.touch(picker, MotionEvent.ACTION_MOVE, picker.getWidth() / 2f, picker.getHeight());
        int violet = picker.getColor();
        // The bottom of the ring gives blue at 5000 and green at 0, with red taken from the actual
        // colour.
        String last = "{\"cmd\":6,\"r\":" + Color.red(violet) * 5000 / 255 + ",\"g\":0,\"b\":5000,\"w\":0,\"m\":0}";
        TestEnv.waitFor("violet", () -> light.commands.contains(last));
        // The cyan from the left-middle move must never be sent, because that move fell inside the
        // throttle interval.
        assertFalse(light.commands.contains("{\"cmd\":6,\"r\":0,\"g\":5000,\"b\":5000,\"w\":0,\"m\":0}"));
    }

    private static View popupOf(Ui4_DeviceControlActivity activity) {
        // Returns the first child of the decor view that is a popup, or null once it has closed.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof BasePopupView)
                return decor.getChildAt(i);
        return null;
    }

    private static Bundle bundleOf(String devId) {
        Bundle b = new Bundle();
        // The key is the one the control screen reads the device id from.
        b.putString("devId", devId);
        return b;
    }
}
