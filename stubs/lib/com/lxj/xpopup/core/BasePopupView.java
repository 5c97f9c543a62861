package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for XPopup's base view: show() inflates the popup's layout into a view laid over the
 * activity's content, dismiss() takes it away. onCreate runs once, after the first inflate. A tap
 * outside the content closes the popup when dismissOnTouchOutside is set.
 */
public abstract class BasePopupView extends FrameLayout {

    private boolean dismissOnTouchOutside = true;
    private boolean hasShadowBg = true;
    private View contentView;

    public BasePopupView(Context context) {
        super(context);
    }

    public void setOptions(boolean dismissOnTouchOutside, boolean hasShadowBg) {
        this.dismissOnTouchOutside = dismissOnTouchOutside;
        this.hasShadowBg = hasShadowBg;
    }

    protected abstract int getImplLayoutId();

    /** Where the popup's content sits inside the full-window overlay. */
    protected abstract FrameLayout.LayoutParams getContentLayoutParams();

    protected void onCreate() {
    }

    public View getPopupContentView() {
        return contentView;
    }

    public BasePopupView show() {
        if (getParent() != null)
            return this;
        if (contentView == null) {
            contentView = LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
            addView(contentView, getContentLayoutParams());
            contentView.setClickable(true); // a tap on the content's own blank part is no tap outside
            setBackgroundColor(hasShadowBg ? 0x80000000 : Color.TRANSPARENT);
            setClickable(true);
            setOnClickListener(v -> {
                if (dismissOnTouchOutside)
                    dismiss();
            });
            onCreate();
        }
        ViewGroup decor = (ViewGroup) activity(getContext()).getWindow().getDecorView();
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return this;
    }

    public void dismiss() {
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
    }

    private static Activity activity(Context context) {
        while (!(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        return (Activity) context;
    }
}
