/*
 * Creates alert dialogs and builders in the device-default light alert theme, through static
 * create methods, since the constructors are protected.
 */
package com.core.sdk.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;

// Alert dialog and builder in the light dialog theme.
public class LightAlertDialog extends AlertDialog {

    /**
     * Package-visible so that LightProgressDialog and LightNetWorkSetDialog open with the same
     * theme.
     */
    static final int THEME = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;

    protected LightAlertDialog(Context context) {
        super(context, THEME);
    }

    public static LightAlertDialog create(Context context) {
        return new LightAlertDialog(context);
    }

    public static class Builder extends AlertDialog.Builder {

        protected Builder(Context context) {
            super(context, THEME);
        }

        public static Builder create(Context context) {
            return new Builder(context);
        }
    }
}
