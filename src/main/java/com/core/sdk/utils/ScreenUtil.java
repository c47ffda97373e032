/*
 * Reads screen measures from a Context or Activity: dip-to-pixel conversion, the default display
 * and its metrics, and the status bar and title bar heights in pixels.
 */
package com.core.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ScreenUtil {

    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel: 3dp at
        // density 1.5 is 4.5, plus 0.5 gives 5.
        return (int) (dp * density + 0.5f);
    }

    public static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /** The system status bar height in pixels, 0 when the system has none. */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // Looks up the platform's own dimen by name; an id of 0 means no such resource exists.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** Height of what the window shows between the status bar and the content view. */
    public static int getTitleBarHeight(Activity activity) {
        Window window = activity.getWindow();
        Rect frame = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        View content = window.findViewById(Window.ID_ANDROID_CONTENT);
        if (content == null) {
            return 0;
        }
        int[] location = new int[2];
        content.getLocationInWindow(location);
        // The content view's top in the window minus the visible frame's top: content at 123 with
        // the frame starting at 75 gives 48. The clamp turns a content view above the frame top
        // into 0 rather than a negative height.
        return Math.max(0, location[1] - frame.top);
    }
}
