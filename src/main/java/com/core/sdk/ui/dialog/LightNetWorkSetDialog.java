/*
 * Builds an alert dialog with the caller's title and positive text and a fixed message. The
 * positive button starts the system wireless-settings screen, and the negative button only closes
 * the dialog.
 */
package com.core.sdk.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

// Tells that the network is off and offers to open the system's network settings.
public class LightNetWorkSetDialog extends LightAlertDialog {

    protected LightNetWorkSetDialog(final Context context, String positiveText, String title) {
        super(context);
        setTitle(title);
        setMessage("当前网络不可用，是否设置网络？");
        setButton(BUTTON_POSITIVE, positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                // Starting an activity from a non-Activity context, such as the application
                // context, needs FLAG_ACTIVITY_NEW_TASK, or Android throws; an Activity context
                // starts it in its own task.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        });
        // A null listener still shows the button; tapping it only dismisses the dialog.
        setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
    }

    public static LightNetWorkSetDialog create(Context context, String positiveText, String title) {
        return new LightNetWorkSetDialog(context, positiveText, title);
    }
}
