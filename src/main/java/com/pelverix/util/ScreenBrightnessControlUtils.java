package com.pelverix.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

// The system's automatic screen brightness, which must be off for a manual brightness to hold.
public class ScreenBrightnessControlUtils {

    public static boolean isAutoBrightness(ContentResolver resolver) {
        return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    public static void stopAutoBrightness(Context context) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }
}
