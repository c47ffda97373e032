package com.core.sdk.core;

import android.content.Context;
import android.os.Bundle;

/** Work posted to the UI thread, carrying a context and the data or extras it needs. */
public abstract class UITask implements Runnable {

    private Context context;
    private Object data;
    private Bundle extra;

    public UITask() {
    }

    public UITask(Context context, Object data) {
        this.context = context;
        this.data = data;
    }

    public UITask(Context context, Bundle extra) {
        this.context = context;
        this.extra = extra;
    }

    public Context getContext() {
        return context;
    }

    public Object getData() {
        return data;
    }

    public Bundle getExtra() {
        return extra;
    }
}
