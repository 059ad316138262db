/*
 * initData builds one TextView tab per name, laid out side by side at the width and height set
 * beforehand, and select colours the tabs. The size setters affect only tabs made by a later
 * initData, so they must be called first. A tab click runs btnClick, which recolours the tabs and
 * then calls the listener. Calling btnClick from code also selects a tab and fires the listener.
 */
package com.example.hikerview.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs of which one is selected; a click selects the tab and tells the listener its index.
 */
public class SegmentControlView extends LinearLayout {
    private static final int SELECTED = Color.parseColor("#1E88E5");
    private static final int UNSELECTED = Color.parseColor("#EEEEEE");
    /**
     * Layout sizes in pixels given to each tab; both default to WRAP_CONTENT.
     */
    private int viewWidthPx = LayoutParams.WRAP_CONTENT;
    private int viewHeightPx = LayoutParams.WRAP_CONTENT;
    private OnSegmentClickListener listener;

    public SegmentControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewWidthPx(int viewWidthPx) {
        this.viewWidthPx = viewWidthPx;
    }

    public void setViewHeightPx(int viewHeightPx) {
        this.viewHeightPx = viewHeightPx;
    }

    public void setSegmentControlViewViewOnClickListener(OnSegmentClickListener listener) {
        this.listener = listener;
    }

    public void initData(String[] names) {
        removeAllViews();
        for (int i = 0; i < names.length; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(names[i]);
            tab.setGravity(Gravity.CENTER);
            // A copy of i, because the lambda can capture only effectively final values.
            int index = i;
            tab.setOnClickListener(v -> btnClick(index));
            addView(tab, new LayoutParams(viewWidthPx, viewHeightPx));
        }
        // -1 matches no tab, so every tab looks unselected until the first click.
        select(-1);
    }

    public void btnClick(int index) {
        select(index);
        if (listener != null) {
            listener.onClick(index);
        }
    }

    private void select(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            // The tab at index gets the SELECTED background with white text and all others get
            // UNSELECTED with dark grey text. An index outside 0..count-1 leaves every tab
            // unselected.
            tab.setBackgroundColor(i == index ? SELECTED : UNSELECTED);
            tab.setTextColor(i == index ? Color.WHITE : Color.DKGRAY);
        }
    }

    public interface OnSegmentClickListener {
        void onClick(int index);
    }
}
