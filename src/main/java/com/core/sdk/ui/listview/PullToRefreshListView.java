/*
 * Watches the list's touches without changing how it scrolls. On down it records the finger's y
 * and whether the list sat at its top or at its bottom. On up it compares the finger's travel with
 * the pull threshold and calls onTopRefresh or onBottomRefresh. A pull counts only when the
 * gesture started at the matching edge.
 */
package com.core.sdk.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

// A ListView whose owner can be told of pulls at its top and bottom through OnRefreshListener.
public class PullToRefreshListView extends ListView {

    // How far (in dp) a finger must move past the list's end for a pull.
    private static final int PULL_DISTANCE_DP = 60;

    private OnRefreshListener onRefreshListener;
    private float downY;
    /**
     * Captured at down, so a drag that merely scrolls the list to an edge does not count as a
     * pull.
     */
    private boolean downAtTop;
    private boolean downAtBottom;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // On later downs the recorded state is replaced, so each gesture is judged on its own.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            downAtTop = isAtTop();
            downAtBottom = isAtBottom();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && onRefreshListener != null) {
            // Positive means the finger moved down, which is a pull at the top; negative is a pull
            // at the bottom.
            float distance = ev.getY() - downY;
            // The threshold in pixels: 60 dp at a density of 2 gives 120 px.
            float pull = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
            // On a list short enough to be at both edges, the direction alone picks the callback.
            if (distance > pull && downAtTop) {
                onRefreshListener.onTopRefresh();
            } else if (-distance > pull && downAtBottom) {
                onRefreshListener.onBottomRefresh();
            }
        }
        // Every event still goes to ListView, so normal scrolling and clicks work and the
        // callbacks come on top of them.
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        // An empty list counts as being at both its top and its bottom.
        return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
    }

    private boolean isAtBottom() {
        return getChildCount() == 0 || (getLastVisiblePosition() == getCount() - 1
                && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom());
    }

    public interface OnRefreshListener {

        /** The list was pulled down at its top: reload it. */
        void onTopRefresh();

        /** The list was pulled up at its bottom: returns whether more items are being loaded. */
        boolean onBottomRefresh();
    }
}
