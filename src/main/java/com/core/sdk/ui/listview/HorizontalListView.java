/*
 * Keeps its children as an unbroken run of adapter positions starting at firstPosition, laid side
 * by side. Every movement, whether a drag, a fling step or a layout, goes through scrollContentBy.
 * That method shifts the children, fills gaps from the adapter, pulls the row back at either end
 * and recycles the children that left. Adapter changes only set dataChanged, and the next onLayout
 * rebuilds the children while keeping the first child's left edge. A drag sets scrolling, which
 * makes onInterceptTouchEvent take the rest of the gesture away from the children until the next
 * down.
 */
package com.core.sdk.ui.listview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * An AdapterView that lays its items out in one row and scrolls them sideways by drag and fling.
 * Only the items in sight are children; the ones scrolled out are given back to the adapter as
 * convert views. Drags, flings and item clicks are read in dispatchTouchEvent, so they work even
 * when an OnTouchListener consumes the touches.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    // Milliseconds between two steps of a fling.
    private static final int FRAME_DELAY = 16;

    /**
     * Registered with observer for as long as it is the adapter here; setAdapter unregisters it.
     */
    private ListAdapter adapter;
    // Adapter position of the leftmost child.
    private int firstPosition = 0;
    /**
     * Set by the observer and consumed by the next onLayout, which rebuilds the children.
     */
    private boolean dataChanged = false;
    /**
     * Set by the first drag of a gesture and cleared at the next down; while it is true the
     * children get no touches.
     */
    private boolean scrolling = false;
    /**
     * Carries the fractional pixels a drag leaves over, so slow drags are not lost to truncation.
     */
    private float scrollRemainder = 0;
    /**
     * The scroller's x at the previous fling step; a fling starts at 0, so each step moves by the
     * difference.
     */
    private int lastFlingX = 0;
    // Views scrolled out, by view type, to be handed to getView again.
    private final SparseArray<ArrayList<View>> scrapViews = new SparseArray<ArrayList<View>>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set is handled like a change: the children are rebuilt at the
            // next layout.
            onChanged();
        }
    };

    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            // This returns false once the fling has finished or was force-finished, and then the
            // step is not posted again.
            if (!scroller.computeScrollOffset()) {
                return;
            }
            int x = scroller.getCurrX();
            int dx = x - lastFlingX;
            lastFlingX = x;
            // A false result means an end of the row stopped the move, so the fling stops there
            // rather than pressing against the edge every frame.
            if (scrollContentBy(dx)) {
                // Reposts itself every FRAME_DELAY ms; onDown removes a pending step.
                postDelayed(this, FRAME_DELAY);
            } else {
                scroller.forceFinished(true);
            }
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling and resets the drag state for the gesture that
                // begins.
                scroller.forceFinished(true);
                removeCallbacks(flingStep);
                scrolling = false;
                scrollRemainder = 0;
                // GestureDetector reports scrolls and flings only when onDown returned true.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrolling = true;
                if (getParent() != null) {
                    // Keeps a parent, such as a vertical scroll view, from taking over a sideways
                    // drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // distanceX is positive when the finger moves left. Casting truncates toward zero:
                // 0.6 gives dx 0 and carries 0.6, then adding 0.7 makes 1.3, which gives dx 1 and
                // carries 0.3.
                scrollRemainder += distanceX;
                int dx = (int) scrollRemainder;
                scrollRemainder -= dx;
                scrollContentBy(dx);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastFlingX = 0;
                // The velocity is negated so that a finger flung left (negative velocity) gives a
                // growing x that moves the content left. The bounds are unlimited because the ends
                // are enforced by scrollContentBy.
                scroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                post(flingStep);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Child i shows position firstPosition + i because the children are always a
                // contiguous run.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                            && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                        int position = firstPosition + i;
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
        // With long press off, a finger held still and then dragged still yields scroll events.
        gestureDetector.setIsLongpressEnabled(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Unregistering stops the old adapter from triggering layouts here.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Old children and scrapped views came from the old adapter's getView, so they are dropped
        // rather than handed to the new one.
        removeAllViewsInLayout();
        scrapViews.clear();
        firstPosition = 0;
        dataChanged = false;
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        // No item is ever selected.
        return null;
    }

    /** Scrolls so that the item at this position is the leftmost. */
    @Override
    public void setSelection(int position) {
        // The next onLayout builds the row from this position at the left padding; a position past
        // the end is reset to 0 there.
        removeAllViewsInLayout();
        firstPosition = position;
        requestLayout();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Items wrap their content in width and fill the height unless their own params say
        // otherwise.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Without an exact height the row is as high as its first item.
        if (heightMode != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
            // The first item is measured with an unlimited height and then put in the scrap, so
            // the first layout reuses this view.
            View child = obtainView(0);
            measureItem(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            addScrapView(child, adapter.getItemViewType(0));
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                // AT_MOST caps the result: an item 120 px high with 10 px of padding gives 130,
                // and a limit of 100 makes it 100.
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (adapter == null) {
            return;
        }
        // The first child's left edge is read before any children are removed, so a data change
        // keeps the row scrolled where it was.
        int left = getChildCount() > 0 ? getChildAt(0).getLeft() : getPaddingLeft();
        if (dataChanged) {
            // The children may show items that are gone: they are made again from the adapter.
            dataChanged = false;
            // These views go away without passing through scrapViews, so the adapter makes them
            // anew.
            removeAllViewsInLayout();
        }
        // When the items shrank below firstPosition, the row restarts at item 0 at the left
        // padding.
        if (firstPosition >= adapter.getCount()) {
            removeAllViewsInLayout();
            firstPosition = 0;
            left = getPaddingLeft();
        }
        if (adapter.getCount() == 0) {
            return;
        }
        if (getChildCount() == 0) {
            // Only one child is made here; the scrollContentBy(0) below adds the rest.
            addItemView(firstPosition, -1, left, true);
        } else {
            int x = left;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Existing children are measured again and placed end to end from left, which
                // picks up size changes.
                measureItem(child, itemHeightSpec(child));
                layoutItem(child, x);
                x += child.getMeasuredWidth();
            }
        }
        // A move of 0 only fills gaps, pulls back the ends and recycles, making the layout match
        // the width.
        scrollContentBy(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = gestureDetector.onTouchEvent(ev);
        // The detector sees every event before the children do, and the normal dispatch still
        // runs, so child clicks and OnTouchListeners keep working; the event counts as handled if
        // either handled it.
        return super.dispatchTouchEvent(ev) || handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag starts the children get no more of the touch.
        return scrolling;
    }

    /**
     * Moves the items dx pixels to the left (right when negative), adds the items that come into
     * sight and drops those that leave it. Returns false when the first or last item stopped the
     * move.
     */
    private boolean scrollContentBy(int dx) {
        // With no children nothing has been laid out yet, which is also reported as blocked.
        if (getChildCount() == 0) {
            return false;
        }
        // A positive dx moves the content left, so the children are offset by -dx.
        offsetItems(-dx);
        fillGaps();
        // For example, with the first item at the left padding of 0, a drag right by 30 leaves its
        // left at 30; the shift is -30, the items snap back and the move reports false.
        int shift = edgeShift();
        if (shift != 0) {
            offsetItems(shift);
            fillGaps();
        }
        // Recycling runs after the snap-back so that no child that ends up on screen is dropped.
        removeHiddenItems();
        invalidate();
        return shift == 0;
    }

    private void fillGaps() {
        int right = getChildAt(getChildCount() - 1).getRight();
        // Items are appended while the last right edge falls short of the inner right edge and the
        // adapter has items left.
        while (right < getWidth() - getPaddingRight() && firstPosition + getChildCount() < adapter.getCount()) {
            right += addItemView(firstPosition + getChildCount(), -1, right, true).getMeasuredWidth();
        }
        int left = getChildAt(0).getLeft();
        while (left > getPaddingLeft() && firstPosition > 0) {
            // firstPosition is lowered before the view is inserted at index 0, so child 0 always
            // shows firstPosition.
            firstPosition--;
            left -= addItemView(firstPosition, 0, left, false).getMeasuredWidth();
        }
    }

    // How far the items must move back so that no gap shows before the first or after the last.
    private int edgeShift() {
        int start = getPaddingLeft();
        int end = getWidth() - getPaddingRight();
        int left = getChildAt(0).getLeft();
        int right = getChildAt(getChildCount() - 1).getRight();
        boolean atStart = firstPosition == 0;
        // atEnd holds when the last child shows the adapter's last item.
        boolean atEnd = firstPosition + getChildCount() == adapter.getCount();
        if (atStart && left > start) {
            return start - left;
        }
        if (atEnd && right < end) {
            // For example, with start 0, left 0, right 200 and end 300, the shift is min(100, 0),
            // which is 0, so the row stays where it is.
            int shift = end - right;
            if (atStart) {
                // A row narrower than the view stays at the start.
                shift = Math.min(shift, start - left);
            }
            return shift;
        }
        return 0;
    }

    private void removeHiddenItems() {
        // At least one child is always kept, because fillGaps and edgeShift read child 0 and the
        // last child. Edges are checked against 0 and getWidth, so children under the padding
        // stay.
        while (getChildCount() > 1 && getChildAt(0).getRight() <= 0) {
            // The scrap list is picked by the adapter's type for this child's position, so
            // obtainView reuses it only for an item of the same type.
            addScrapView(getChildAt(0), adapter.getItemViewType(firstPosition));
            removeViewsInLayout(0, 1);
            firstPosition++;
        }
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= getWidth()) {
            int last = getChildCount() - 1;
            addScrapView(getChildAt(last), adapter.getItemViewType(firstPosition + last));
            removeViewsInLayout(last, 1);
        }
    }

    private void offsetItems(int dx) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(dx);
        }
    }

    // Adds the item's view at the child index, with its left edge (toRight) or right edge at x.
    private View addItemView(int position, int index, int x, boolean toRight) {
        View child = obtainView(position);
        // Index -1 appends. The last argument keeps this from requesting another layout while
        // laying out.
        addViewInLayout(child, index, child.getLayoutParams(), true);
        measureItem(child, itemHeightSpec(child));
        layoutItem(child, toRight ? x : x - child.getMeasuredWidth());
        return child;
    }

    private View obtainView(int position) {
        int type = adapter.getItemViewType(position);
        ArrayList<View> scrap = type >= 0 ? scrapViews.get(type) : null;
        // The most recently scrapped view of the same type is reused. A negative type, such as
        // IGNORE_ITEM_VIEW_TYPE, never gets a convert view.
        View convertView = scrap != null && !scrap.isEmpty() ? scrap.remove(scrap.size() - 1) : null;
        View child = adapter.getView(position, convertView, this);
        if (child.getLayoutParams() == null) {
            // Views returned without params get the defaults, because measureItem and
            // itemHeightSpec read width and height from them.
            child.setLayoutParams(generateDefaultLayoutParams());
        }
        return child;
    }

    private void addScrapView(View view, int type) {
        // Views of a negative type are not kept for reuse.
        if (type < 0) {
            return;
        }
        ArrayList<View> scrap = scrapViews.get(type);
        if (scrap == null) {
            scrap = new ArrayList<View>();
            scrapViews.put(type, scrap);
        }
        scrap.add(view);
    }

    private int itemHeightSpec(View child) {
        int parentSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        // The child's height is resolved against the current height minus vertical padding:
        // MATCH_PARENT gives exactly that, and WRAP_CONTENT gives at most that.
        return getChildMeasureSpec(parentSpec, getPaddingTop() + getPaddingBottom(), child.getLayoutParams().height);
    }

    private void measureItem(View child, int heightSpec) {
        int width = child.getLayoutParams().width;
        // Only a positive fixed width is exact. WRAP_CONTENT and MATCH_PARENT are negative, so
        // both measure unspecified, and a match_parent item takes its content width.
        int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    private void layoutItem(View child, int left) {
        // Every item is top-aligned at the top padding.
        int top = getPaddingTop();
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }
}
