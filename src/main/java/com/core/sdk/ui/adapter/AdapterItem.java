/*
 * Couples one row's data and state with an optional listener, so a holder can report a change on
 * its row by calling notifyStateChanged.
 */
package com.core.sdk.ui.adapter;

import android.view.View;

// One row of a MyBaseAdapter: the data, its view state and who hears of state changes.
public class AdapterItem<D, S> {

    private final D data;
    private final S state;
    private final OnAdapterItemStateChangeListener<D, S> listener;

    public AdapterItem(D data, S state, OnAdapterItemStateChangeListener<D, S> listener) {
        this.data = data;
        this.state = state;
        this.listener = listener;
    }

    public D getData() {
        return data;
    }

    public S getState() {
        return state;
    }

    /**
     * With no listener the call does nothing; the positions array is passed on as given, and is
     * empty when none are supplied.
     */
    public void notifyStateChanged(View targetView, int... position) {
        if (listener != null) {
            listener.onStateChanged(this, targetView, position);
        }
    }
}
