/*
 * Creates an indeterminate progress dialog, with a message, in LightAlertDialog's theme; the
 * caller still has to show it.
 */
package com.core.sdk.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

// Indeterminate progress dialog with a message, in the light dialog theme.
public class LightProgressDialog extends ProgressDialog {

    protected LightProgressDialog(Context context) {
        super(context, LightAlertDialog.THEME);
    }

    public static LightProgressDialog create(Context context, CharSequence message) {
        LightProgressDialog dialog = new LightProgressDialog(context);
        // Indeterminate mode shows a spinner, so no progress value is ever set.
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        return dialog;
    }
}
