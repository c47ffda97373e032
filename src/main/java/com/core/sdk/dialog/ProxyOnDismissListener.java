package com.core.sdk.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/** A dialog dismiss listener that hands the context and a Bundle to a DialogCloseCallBack. */
public class ProxyOnDismissListener implements DialogInterface.OnDismissListener {

    public interface DialogCloseCallBack {
        void onDismiss(Context context, Bundle bundle);
    }

    private final Context context;
    private final DialogCloseCallBack callBack;
    private final Bundle bundle;

    public ProxyOnDismissListener(Context context, DialogCloseCallBack callBack, Bundle bundle) {
        this.context = context;
        this.callBack = callBack;
        this.bundle = bundle;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (callBack != null) {
            callBack.onDismiss(context, bundle);
        }
    }
}
