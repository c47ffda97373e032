// Stand-in for the umeng social SDK's sign-in and share service: it cannot reach QQ/Sina, so sign-in is refused and shares are only reported.
package com.umeng.socialize.controller;

import android.content.Context;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

public class UMSocialService {

    private static final String TAG = "UMSocialService";

    /**
     * The status reported when the platform has no authorized account (the caller authorizes again
     * on it).
     */
    public static final int STATUS_NOT_AUTHORIZED = 5014;

    private final String descriptor;

    private final SocializeConfig config = new SocializeConfig();

    private String shareContent = null;

    UMSocialService(String descriptor) {
        this.descriptor = descriptor;
    }

    public SocializeConfig getConfig() {
        return config;
    }

    /**
     * Sign-in with the platform: the stand-in cannot reach it, so the authorization fails.
     */
    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        listener.onError(new SocializeException("无法连接" + platform + "授权"), platform);
    }

    /**
     * The signed-in user's info: no account is ever authorized here.
     */
    public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        listener.onStart();
        listener.onComplete(STATUS_NOT_AUTHORIZED, null);
    }

    public void setShareContent(String text) {
        this.shareContent = text;
    }

    /**
     * Reports the share (it is logged, nothing is posted): the platform has no authorized account.
     */
    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        Log.d(TAG, descriptor + " share to " + platform + ": " + shareContent);
        if (listener != null) {
            listener.onStart();
            listener.onComplete(platform, STATUS_NOT_AUTHORIZED);
        }
    }
}
