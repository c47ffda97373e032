// Stand-in for the umeng social SDK's token helper: the stand-in never signs in, so no platform token is kept.
package com.umeng.socialize.utils;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class OauthHelper {

    public static boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
        return false;
    }

    public static boolean isAuthenticatedAndTokenNotExpired(Context context, SHARE_MEDIA platform) {
        return false;
    }

    /**
     * Expiry time of the platform's token in ms; 0 when there is none.
     */
    public static long getTokenExpiresIn(Context context, SHARE_MEDIA platform) {
        return 0;
    }

    /**
     * True when the given expiry time (ms) is unreadable or already past.
     */
    public static boolean isQQAuthExpired(String expiresIn) {
        try {
            return Long.parseLong(expiresIn.trim()) <= System.currentTimeMillis();
        } catch (Exception e) {
            return true;
        }
    }
}
