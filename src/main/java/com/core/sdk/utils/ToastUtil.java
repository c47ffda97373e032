/*
 * Shows toasts from any thread, with the short duration by default; the toast is always made on
 * the main looper, where Android allows it.
 */
package com.core.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    public static void show(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    /** Shows the toast on the main thread, posting there when called from another thread. */
    public static void show(final Context context, final String text, final int duration) {
        if (context == null) {
            // A null context is dropped silently and nothing is posted.
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            // Posting runs the toast after whatever the main thread is doing now; the final
            // parameters let the runnable capture the arguments.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}
