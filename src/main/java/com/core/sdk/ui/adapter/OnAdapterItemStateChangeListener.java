/*
 * The callback interface through which AdapterItem.notifyStateChanged passes the item, the view
 * acted on and the positions its caller gave.
 */
package com.core.sdk.ui.adapter;

import android.view.View;

// Told when a holder reports a change on its item, e.g. a click on one of the item's buttons.
public interface OnAdapterItemStateChangeListener<D, S> {

    void onStateChanged(AdapterItem<D, S> adapterItem, View targetView, int... position);
}
