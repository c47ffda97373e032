/*
 * Keeps the bound item and the row's last position for subclasses, and maps the adapter's calls
 * onto the hooks they override. On a new item, bindItem runs onRecycleItem and onResetViews for
 * the previous item before onBindItem. When the same item comes back, only onRefreshView runs.
 * destroy drops the item, so any later bind is treated as new.
 */
package com.core.sdk.ui.holder;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.AdapterItem;

/**
 * Holds the views of one list row. The adapter calls initViews once for a new row, then bindItem
 * for each item the row shows: a new item is bound in full, the item already shown is refreshed.
 */
public abstract class BaseViewHolder<D, S> {

    private final View rootView;
    private final Context context;
    /**
     * The item now shown, which is null before the first bind and after destroy.
     */
    private AdapterItem<D, S> item;
    /**
     * Updated by both initViews and bindItem, so it always holds the position of the latest call.
     */
    protected int posIndex;

    public BaseViewHolder(View itemView, Context context) {
        this.rootView = itemView;
        this.context = context;
    }

    protected abstract void onInitViews(View itemView);

    protected abstract void onBindItem();

    protected void onResetViews() {
    }

    protected void onRecycleItem() {
    }

    protected void onRefreshView() {
    }

    protected void onDestroy() {
    }

    public void initViews(int position) {
        this.posIndex = position;
        onInitViews(rootView);
    }

    public void bindItem(AdapterItem<D, S> item, int position) {
        this.posIndex = position;
        // The comparison is by identity, so a different AdapterItem object with equal contents
        // still gets a full bind.
        if (this.item == item) {
            onRefreshView();
            return;
        }
        // The first bind skips these calls. They run while this.item still refers to the old item,
        // so onRecycleItem can still read it through getItem.
        if (this.item != null) {
            onRecycleItem();
            onResetViews();
        }
        this.item = item;
        onBindItem();
    }

    public void destroy() {
        onDestroy();
        // Clearing the item makes the next bindItem a full bind without recycle hooks.
        this.item = null;
    }

    protected <T extends View> T find(int id) {
        // The result is cast to whatever type the caller expects, so a wrong type fails at the
        // call site with ClassCastException.
        return rootView.findViewById(id);
    }

    public AdapterItem<D, S> getItem() {
        return item;
    }

    public View getRootView() {
        return rootView;
    }

    public Context getMyContext() {
        return context;
    }

    public int getPosIndex() {
        return posIndex;
    }
}
