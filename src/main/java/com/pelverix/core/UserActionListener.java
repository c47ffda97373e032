package com.pelverix.core;

// What the reader view tells its screen: page changes, finished loads and taps on the page centre.
public interface UserActionListener {

    void onPageChanged();

    void onLoadFinished();

    void onCenterTapped();

    void onManualPageTurned();
}
