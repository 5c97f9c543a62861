package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the fork's ValueBar: a horizontal bar from dark to the picker's colour. Its value,
 * 1-100 (never 0), is what the linked ColorPicker applies to the ring's hue. A touch sets the value
 * from its position, reports onValueChanged while moving and onValueSelected on lift.
 */
public class ValueBar extends View {

    public interface OnValueChangedListener {
        void onValueChanged(int value);

        void onValueSelected(int value);
    }

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.RED;
    private float value = 1f;
    private ColorPicker picker;
    private OnValueChangedListener onValueChangedListener;

    public ValueBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setColorPicker(ColorPicker colorPicker) {
        picker = colorPicker;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setValue(float value) {
        this.value = Math.max(0.01f, Math.min(1f, value));
        if (picker != null)
            picker.onValueChanged(this.value);
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        onValueChangedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)
            return super.onTouchEvent(event);
        setValue(event.getX() / getWidth());
        int progress = Math.round(value * 100);
        if (onValueChangedListener != null) {
            if (action == MotionEvent.ACTION_UP)
                onValueChangedListener.onValueSelected(progress);
            else
                onValueChangedListener.onValueChanged(progress);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = 1f;
        barPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, Color.BLACK, Color.HSVToColor(hsv), Shader.TileMode.CLAMP));
        canvas.drawRect(0, h / 3f, getWidth(), h * 2f / 3f, barPaint);
        pointerPaint.setColor(Color.WHITE);
        canvas.drawCircle(value * getWidth(), h / 2f, h / 2f, pointerPaint);
    }
}
