/*
 * Full-screen popup that lets the user tune a device's red, green and blue channels with three
 * sliders and streams the result to the device. The constructor turns brightness-scaled input back
 * into full channel values, and onCreate binds the sliders, value labels and a preview swatch to
 * them. Every slider move goes through AdjustProgress, which updates the shared curR/curG/curB
 * fields; the preview is then redrawn and a cmd 6 JSON command is built. Moves during a drag are
 * sent at most once per 200 ms, the release always sends, and saving from the top bar hands the
 * final values and brightness to the Listener.
 */
package led.am.doit.dohome.MyView.Popup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.impl.FullScreenPopupView;

import led.am.doit.dohome.Device.BaseDevice;
import led.am.doit.dohome.MyView.ViewExpand.MyShadowView;
import led.am.doit.dohome.R;
import led.am.doit.dohome.Utilities.LogUtil;

public class ColorSetupFullSceenPopup extends FullScreenPopupView implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private Context mContext;
    private BaseDevice device;
    private TextView redVal;
    private TextView greenVal;
    private TextView blueVal;
    private SeekBar redSlider;
    private SeekBar blueSlider;
    private SeekBar greenSlider;
    private int curR, curG, curB;//0-255
    private int curBr;//0-100%
    private MyShadowView sampleView;
    /**
     * Time in ms of the last command sent during a drag; onProgressChanged compares against it to
     * send at most once per 200 ms.
     */
    private long lastSendTime = 0;

    /**
     * Notified only on save; it may be null, and setListener can replace it after construction.
     */
    private Listener mListener = null;

    public ColorSetupFullSceenPopup(@NonNull Context context, BaseDevice dev, int r, int g, int b, int br, Listener listener) {
        super(context);
        mContext = context;
        device = dev;
        this.curBr = br;
        // Undoes the brightness scaling of the given values, e.g. r=100 at br=50 gives curR=200.
        // At br=0 the values are taken as they are.
        this.curR = curBr > 0 ? r * 100 / curBr : r;
        this.curG = curBr > 0 ? g * 100 / curBr : g;
        this.curB = curBr > 0 ? b * 100 / curBr : b;
        mListener = listener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Runs after super.onCreate so the layout from getImplLayoutId is already inflated; false
        // picks white title text and a white back icon.
        initTopbar(false);
        redSlider = findViewById(R.id.color_popup_red_slider);
        blueSlider = findViewById(R.id.color_popup_blue_slider);
        greenSlider = findViewById(R.id.color_popup_green_slider);
        //初始化位置
        redSlider.setProgress((int) (curR * 100f / 255f));
        // Progress maps 0-255 onto 0-100 and truncates, e.g. 128 becomes 50. Like the labels, these
        // show curR/curG/curB, the values that are sent and saved.
        greenSlider.setProgress((int)(curG * 100f / 255f));
        blueSlider.setProgress((int)(curB * 100f / 255f));
        //添加事件
        redSlider.setOnSeekBarChangeListener(this);
        greenSlider.setOnSeekBarChangeListener(this);
        blueSlider.setOnSeekBarChangeListener(this);
        //Tag中存储类型， 1 R ，2 G， 3 B
        redSlider.setTag(1);
        greenSlider.setTag(2);
        blueSlider.setTag(3);
        //View
        redVal = findViewById(R.id.color_popup_red_value);
        greenVal = findViewById(R.id.color_popup_green_value);
        blueVal = findViewById(R.id.color_popup_blue_value);

        redVal.setText("" + curR);
        greenVal.setText("" + curG);
        blueVal.setText("" + curB);

        //设置图片颜色和透明值
        sampleView = findViewById(R.id.color_popup_sample);
        // The preview starts at the brightness passed in, and nothing in this popup changes curBr,
        // so only the hue of the swatch moves with the sliders.
        sampleView.setColor(getShadowColor());
    }

    private int getShadowColor() {
        // Alpha grows linearly with brightness: br 0 gives 50, br 50 gives 75+50=125, br 100 gives
        // 200, so the swatch is never fully transparent.
        int A = (int)((float)curBr/100 * 150) + 50;//A=50-200
        LogUtil.e(LogUtil.ALPHA, "彩光(设置)Alpha: " + curBr + "% => A:" + A + ", RGB:" + curR + "," + curG + "," + curB );
        return Color.argb(A, curR, curG, curB);
    }

    /**
     * Makes the top bar transparent, titles it with the device name, and shows a Save text while
     * hiding the check icon; both the text and the icon are routed to onClick as save.
     */
    public void initTopbar(boolean darkStyle) {
        this.findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        this.findViewById(R.id.topbar_decoration).setVisibility(View.GONE);
        TextView titleView = this.findViewById(R.id.topbar_title);
        titleView.setTextColor(darkStyle ? Color.BLACK : Color.WHITE);
        titleView.setText(device.getDevice_name());

        ImageView leftView = this.findViewById(R.id.topbar_left);
        int resourceID = darkStyle ? R.drawable.topbar_back_black : R.drawable.topbar_back_white;
        leftView.setImageResource(resourceID);
        leftView.setOnClickListener(this);

        TextView rightTextView = this.findViewById(R.id.topbar_right_text);
        rightTextView.setTextColor(darkStyle ? Color.BLACK : Color.WHITE);
        rightTextView.setOnClickListener(this);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText(mContext.getString(R.string.save));

        ImageView rightView = this.findViewById(R.id.topbar_right);
        resourceID = darkStyle ? R.mipmap.ic_selected : R.mipmap.ic_unselected;
        rightView.setImageResource(resourceID);
        rightView.setOnClickListener(this);
        rightView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Back only dismisses, so commands already sent while dragging are not undone and the
        // listener is not told; Save dismisses first, then reports with finish=true.
        switch (v.getId()) {
            case R.id.topbar_left:
                dismiss();
                break;
            case R.id.topbar_right_text:
            case R.id.topbar_right:
                dismiss();
                if (mListener != null) {
                    mListener.onColorChanged(curR, curG, curB, curBr, true);
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        AdjustProgress((Integer) seekBar.getTag(), progress);
        sampleView.setColor(getShadowColor());
        // A change within 200 ms of the last send still updates the preview but is not sent;
        // onStopTrackingTouch sends the final value on release.
        if ((System.currentTimeMillis() - lastSendTime) > 200 ) {
            lastSendTime = System.currentTimeMillis();
            //根据亮度等比缩放RGB值，范围0-5000
            int r = curR * curBr * 50 / 255;
            int g = curG * curBr * 50 / 255;
            int b = curB * curBr * 50 / 255;
            // The w and m fields are always sent as 0, so only the r, g and b values vary.
            device.sendCommand("{\"cmd\":6,\"r\":" + r + ",\"g\":" + g + ",\"b\":" + b + ",\"w\":0,\"m\":0}\r\n");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Repeats the update on release so the final slider position is applied and sent even when
        // the last onProgressChanged fell inside the 200 ms window.
        int progress = seekBar.getProgress();
        AdjustProgress((Integer) seekBar.getTag(), progress);
        sampleView.setColor(getShadowColor());
        //根据亮度等比缩放RGB值，范围0-5000
        int r = curR * curBr * 50 / 255;
        int g = curG * curBr * 50 / 255;
        int b = curB * curBr * 50 / 255;
        // Unlike the throttled send during the drag, this one always goes out, and it passes an
        // extra argument of 1 to sendCommand.
        device.sendCommand("{\"cmd\":6,\"r\":" + r + ",\"g\":" + g + ",\"b\":" + b + ",\"w\":0,\"m\":0}\r\n", 1);
        LogUtil.e(LogUtil.CMD, "=== 彩光设置 onStopTrackingTouch: RGB: " + curR + ", " + curG + ", " + curB + ", Br=" + curBr + "  RGB(5000): " + r + ", " + g + ", " + b);
    }
    /**
     * Slide中的数据
     */
    public int AdjustProgress(int type, int progress) {
        // Maps a 0-100 slider position to 0-255 with truncation, e.g. 50 gives 127, into the
        // channel chosen by type (1 red, 2 green, 3 blue); any other type changes nothing and
        // returns the progress unchanged.
        if (type == 1) {
            curR = (progress * 255) / 100;//0-255的pro
            // Keeps the colour from going fully black: if this change leaves all three channels at
            // 0, the moved channel is set to 1 and 1 is returned as the progress.
            if (curR == 0 && curG == 0 && curB == 0) {
                progress = 1 ;
                curR = 1 ;
            }
            redVal.setText("" + curR);//展示到View中
        }
        else if (type == 2) {
            curG = (progress * 255) / 100;
            if (curR == 0 && curG == 0 && curB == 0) {
                progress = 1 ;
                curG = 1 ;
            }
            greenVal.setText("" + curG);
        }
        else if (type == 3) {
            curB= (progress * 255) / 100;
            if (curR == 0 && curG == 0 && curB == 0) {
                progress = 1 ;
                curB = 1 ;
            }
            blueVal.setText("" + curB);
        }
        return progress;
    }

    public void setListener(Listener l) {
        this.mListener = l;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.my_xpopup_color_set;
    }

    public interface Listener {
        /**
         * finish is true when the call comes from Save; r, g and b are the unscaled channel values
         * and br is the brightness given to the constructor.
         */
        public void onColorChanged(int r, int g, int b, int br, boolean finish);
    }
}
