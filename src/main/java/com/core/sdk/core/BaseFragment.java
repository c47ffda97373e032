package com.core.sdk.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import roboguice.fragment.RoboFragment;

/** A roboguice fragment whose view is the layout getContentView() names; @InjectView fields are set in onViewCreated. */
public abstract class BaseFragment extends RoboFragment {

    protected abstract int getContentView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getContentView(), container, false);
    }
}
