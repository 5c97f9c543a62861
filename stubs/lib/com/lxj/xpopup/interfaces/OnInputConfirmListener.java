package com.lxj.xpopup.interfaces;

/** Stand-in for XPopup's input confirm callback. */
public interface OnInputConfirmListener {
    void onConfirm(String text);
}
