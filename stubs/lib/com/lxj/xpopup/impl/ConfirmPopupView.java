package com.lxj.xpopup.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

/**
 * Stand-in for XPopup's confirm dialog. It shows the layout given to bindLayout, whose views carry
 * the ids tv_title, tv_content, tv_cancel, tv_confirm and view_divider.
 */
public class ConfirmPopupView extends CenterPopupView {

    private final CharSequence title;
    private final CharSequence content;
    private final OnConfirmListener confirmListener;
    private final OnCancelListener cancelListener;
    private CharSequence confirmText;
    private CharSequence cancelText;
    private boolean hideCancel;
    private int layoutId;

    public ConfirmPopupView(Context context, CharSequence title, CharSequence content,
                            OnConfirmListener confirmListener, OnCancelListener cancelListener) {
        super(context);
        this.title = title;
        this.content = content;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
    }

    public ConfirmPopupView bindLayout(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public ConfirmPopupView hideCancelBtn() {
        hideCancel = true;
        return this;
    }

    public ConfirmPopupView setConfirmText(CharSequence text) {
        confirmText = text;
        return this;
    }

    public ConfirmPopupView setCancelText(CharSequence text) {
        cancelText = text;
        return this;
    }

    @Override
    protected int getImplLayoutId() {
        // The layout comes only from bindLayout: without that call the id stays 0 in this stub,
        // whereas XPopup falls back to its own confirm layout.
        return layoutId;
    }

    private <T extends View> T view(String idName) {
        return findViewById(getResources().getIdentifier(idName, "id", getContext().getPackageName()));
    }

    @Override
    protected void onCreate() {
        TextView tvTitle = view("tv_title");
        tvTitle.setText(title);
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
        ((TextView) view("tv_content")).setText(content);
        TextView confirm = view("tv_confirm");
        TextView cancel = view("tv_cancel");
        if (confirmText != null) confirm.setText(confirmText);
        if (cancelText != null) cancel.setText(cancelText);
        if (hideCancel) {
            cancel.setVisibility(GONE);
            view("view_divider").setVisibility(GONE);
        }
        confirm.setOnClickListener(v -> {
            // This stub dismisses before the listener runs; XPopup calls onConfirm first and then
            // dismisses.
            dismiss();
            if (confirmListener != null) confirmListener.onConfirm();
        });
        cancel.setOnClickListener(v -> {
            dismiss();
            if (cancelListener != null) cancelListener.onCancel();
        });
    }
}
