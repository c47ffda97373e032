package com.core.sdk.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

// A ListView whose owner can be told of pulls at its top and bottom through OnRefreshListener.
public class PullToRefreshListView extends ListView {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnRefreshListener {

        /** The list was pulled down at its top: reload it. */
        void onTopRefresh();

        /** The list was pulled up at its bottom: returns whether more items are being loaded. */
        boolean onBottomRefresh();
    }
}
