package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the HoloColorPicker fork the app was built with (the published 1.5 lacks
 * setDrawCenter and skipChangedColorTest): a hue ring. A touch on the ring picks the hue at its
 * angle; the colour is that hue at the linked ValueBar's value. Moving reports onColorChanged,
 * lifting reports onColorSelected.
 */
public class ColorPicker extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private static final int[] HUES = {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float hue = 0f;
    private float value = 1f;
    private int oldCenterColor;
    private boolean showOldCenterColor = true;
    private boolean drawCenter = true;
    private int lastChangedColor;
    private ValueBar valueBar;
    private OnColorChangedListener onColorChangedListener;
    private OnColorSelectedListener onColorSelectedListener;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    public int getColor() {
        // Saturation is fixed at 1 here, so a colour passed to setColor comes back fully
        // saturated; the library keeps saturation when a SaturationBar is linked.
        return Color.HSVToColor(new float[]{hue, 1f, value});
    }

    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        value = hsv[2];
        if (valueBar != null) {
            valueBar.setColor(color);
            valueBar.setValue(value);
        }
        invalidate();
    }

    public void setShowOldCenterColor(boolean show) {
        showOldCenterColor = show;
        invalidate();
    }

    public void setDrawCenter(boolean draw) {
        drawCenter = draw;
        invalidate();
    }

    public void setOldCenterColor(int color) {
        oldCenterColor = color;
        invalidate();
    }

    public void addValueBar(ValueBar bar) {
        valueBar = bar;
        bar.setColorPicker(this);
        bar.setColor(getColor());
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        onColorChangedListener = listener;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        onColorSelectedListener = listener;
    }

    /** The next change is reported even when it gives the colour reported last. */
    public void skipChangedColorTest() {
        lastChangedColor = 0;
    }

    /** Called by the linked ValueBar when its value moves. */
    void onValueChanged(float newValue) {
        value = newValue;
        changed();
        invalidate();
    }

    private void changed() {
        int color = getColor();
        if (color != lastChangedColor && onColorChangedListener != null) {
            lastChangedColor = color;
            onColorChangedListener.onColorChanged(color);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Angle 0 at the right, growing counter-clockwise as on the drawn ring.
                hue = (float) ((Math.toDegrees(Math.atan2(-dy, dx)) + 360) % 360);
                if (valueBar != null)
                    valueBar.setColor(getColor());
                changed();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // This stub reports a selection on every lift, even when the colour is unchanged;
                // HoloColorPicker reports one only when the colour differs from the one it
                // selected last.
                if (onColorSelectedListener != null)
                    onColorSelectedListener.onColorSelected(getColor());
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float stroke = Math.min(cx, cy) / 5f;
        float radius = Math.min(cx, cy) - stroke;
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setShader(new SweepGradient(cx, cy, HUES, null));
        canvas.drawCircle(cx, cy, radius, ringPaint);
        if (drawCenter) {
            // With showOldCenterColor set, the whole centre takes the old colour here;
            // HoloColorPicker splits the centre into the old colour on one half and the new colour
            // on the other.
            pointerPaint.setColor(showOldCenterColor ? oldCenterColor : getColor());
            canvas.drawCircle(cx, cy, radius / 2f, pointerPaint);
        }
        double angle = Math.toRadians(-hue);
        pointerPaint.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), stroke, pointerPaint);
    }
}
