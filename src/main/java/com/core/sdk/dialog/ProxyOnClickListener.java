package com.core.sdk.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

/** A dialog button listener that hands the positive button to onOK and any other to onCancel, with a Bundle. */
public class ProxyOnClickListener implements DialogInterface.OnClickListener {

    public interface DialogCallBack {
        void onOK(Bundle bundle);

        void onCancel(Bundle bundle);
    }

    private final DialogCallBack callBack;
    private final Bundle bundle;

    public ProxyOnClickListener(DialogCallBack callBack, Bundle bundle) {
        this.callBack = callBack;
        this.bundle = bundle;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            callBack.onOK(bundle);
        } else {
            callBack.onCancel(bundle);
        }
    }
}
