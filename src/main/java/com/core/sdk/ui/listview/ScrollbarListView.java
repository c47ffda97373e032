/*
 * A ListView that normally measures tall enough to show all its rows, so an outer scroll view can
 * scroll them.
 */
package com.core.sdk.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that takes the full height of its rows, for use inside a ScrollView. With
 * setHaveScrollbar(true) it measures as a plain ListView and scrolls by itself.
 */
public class ScrollbarListView extends ListView {

    private boolean haveScrollbar = false;

    public ScrollbarListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHaveScrollbar(boolean haveScrollbar) {
        this.haveScrollbar = haveScrollbar;
        // A new layout pass is requested so the new measuring mode takes effect at once.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (haveScrollbar) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // The largest size a MeasureSpec holds, with AT_MOST, makes the list report the full
            // height of its rows.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        }
    }
}
