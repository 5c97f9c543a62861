/*
 * Stacks a tab row over a body frame; a tab tap shows its popup view in a dimmed overlay, and a
 * repeat tap, an overlay tap or closeMenu() hides it.
 */
package com.yyydjk.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DropDownMenu library: a row of tabs over the content; a tap on a tab drops its
 * view down over the content, a second tap or closeMenu() folds it away.
 */
public class DropDownMenu extends LinearLayout {
    private final LinearLayout tabs;
    private final FrameLayout body;
    private final FrameLayout dropDown;
    private final List<TextView> tabViews = new ArrayList<>();
    private List<View> popupViews;
    private int current = -1;

    public DropDownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (44 * getResources().getDisplayMetrics().density)));
        body = new FrameLayout(context);
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        dropDown = new FrameLayout(context);
        dropDown.setBackgroundColor(0x88000000);
        dropDown.setOnClickListener(v -> closeMenu());
    }

    /**
     * Unlike the library, which throws when tab and popup counts differ, this stub skips that
     * check.
     */
    public void setDropDownMenu(List<String> tabTexts, List<View> popupViews, View contentView) {
        this.popupViews = popupViews;
        for (int i = 0; i < tabTexts.size(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(tabTexts.get(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.DKGRAY);
            final int index = i;
            tab.setOnClickListener(v -> {
                if (current == index)
                    closeMenu();
                else
                    open(index);
            });
            tabs.addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            tabViews.add(tab);
        }
        body.addView(contentView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        body.addView(dropDown, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dropDown.setVisibility(GONE);
    }

    private void open(int index) {
        closeMenu();
        current = index;
        tabViews.get(index).setTextColor(Color.BLUE);
        dropDown.addView(popupViews.get(index), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dropDown.setVisibility(VISIBLE);
    }

    /** The text of the open tab. */
    public void setTabText(String text) {
        if (current >= 0)
            tabViews.get(current).setText(text);
    }

    public void closeMenu() {
        if (current >= 0)
            tabViews.get(current).setTextColor(Color.DKGRAY);
        dropDown.removeAllViews();
        dropDown.setVisibility(GONE);
        current = -1;
    }
}
