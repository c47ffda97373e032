/*
 * Wraps the given adapter in HeaderAdapter, which puts one row of cells per header in front of the
 * wrapped items. A row's first cell is the header's FullWidthLayout, measured to the grid's full
 * content width. The other cells are PlaceholderViews that copy its height. Every position method
 * subtracts headers × columns before calling the wrapped adapter, and columns() returns a usable
 * count even before layout.
 */
package com.pelverix.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header views above its items. Each header fills a whole row: it takes the
 * row's first position and empty cells of its height take the others, so grid positions are the
 * adapter's plus getHeaderViewCount() × columns. Add headers before setAdapter.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    /**
     * The adapter reads this list on every call, so the number of header cells always follows its
     * current size.
     */
    private final List<FullWidthLayout> headers = new ArrayList<FullWidthLayout>();

    /**
     * columns() falls back to this when getNumColumns returns a value that is not positive, such
     * as AUTO_FIT (-1).
     */
    private int requestedColumns = AUTO_FIT;

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View v) {
        FullWidthLayout container = new FullWidthLayout(getContext());
        container.addView(v);
        headers.add(container);
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    @Override
    public void setNumColumns(int numColumns) {
        requestedColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new HeaderAdapter(adapter));
    }

    private int columns() {
        int n = getNumColumns();
        // Example: with setNumColumns(3) and a non-positive getNumColumns, 3 is used. With
        // AUTO_FIT both values are -1 and 1 is used, so header positions never divide or take a
        // remainder by zero.
        if (n <= 0) {
            n = requestedColumns;
        }
        return n > 0 ? n : 1;
    }

    /** Holds a header and measures it as wide as the grid's content. */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            GridViewWithHeaderAndFooter grid = GridViewWithHeaderAndFooter.this;
            // Content width, so the header spans all columns. Before the grid is measured this is
            // 0 or less, and the spec from the parent is used as given.
            int width = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** An empty cell beside a header, as high as the header so the row keeps its height. */
    private static class PlaceholderView extends View {

        private final View header;

        PlaceholderView(Context context, View header) {
            super(context);
            this.header = header;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width follows the cell. Height is the header's most recent measured height, so the
            // row is as tall as the header.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    private class HeaderAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        private int headerCells() {
            return headers.size() * columns();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            // Header cells map to no item (null) and id -1. From position cells onward, positions
            // shift down by cells into the wrapped adapter.
            int cells = headerCells();
            return position < cells ? null : adapter.getItem(position - cells);
        }

        @Override
        public long getItemId(int position) {
            int cells = headerCells();
            return position < cells ? -1 : adapter.getItemId(position - cells);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Example: 2 headers and 3 columns give 6 header cells. Position 4 is row 1, column 1:
            // a placeholder for the second header. Position 6 is wrapped item 0.
            int cells = headerCells();
            if (position >= cells) {
                return adapter.getView(position - cells, convertView, parent);
            }
            FullWidthLayout header = headers.get(position / columns());
            if (position % columns() == 0) {
                return header;
            }
            // A new placeholder is made on each call, because header cells ignore convertView.
            return new PlaceholderView(parent.getContext(), header);
        }

        @Override
        public int getItemViewType(int position) {
            int cells = headerCells();
            // Header cells get a negative type that getViewTypeCount does not count, so the grid
            // does not recycle these views into item cells.
            return position < cells ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER : adapter.getItemViewType(position - cells);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            // Not empty while any header exists, so the grid shows its headers even when there are
            // no items.
            return headers.isEmpty() && adapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Any header makes this false, because header cells are never enabled.
            return headers.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int cells = headerCells();
            return position >= cells && adapter.isEnabled(position - cells);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the wrapped adapter, so its change notifications reach the grid
            // directly.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
