/*
 * Wraps one umeng social service for sharing. setShareContent stores text and a link, show() opens
 * a chooser of three platforms, and post() sends the text, with the link appended, to the platform
 * picked. The chooser dialog is kept so release() can dismiss it when the screen goes away.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.core.sdk.utils.StringUtil;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.http.HttpService;
import com.pelverix.model.Book;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * Shares a book (or a note) through the umeng social service: setShareContent, then show() lets the
 * user pick a platform and posts the text with its link there. Also hands out the sign-in service.
 */
public class ShareUtil {

    /**
     * The two descriptors give separate service instances, one for sharing and one for sign-in.
     */
    private static final String SHARE_DESCRIPTOR = "com.umeng.share";
    private static final String LOGIN_DESCRIPTOR = "com.umeng.login";

    /**
     * Parallel to PLATFORMS: chooser item i posts to PLATFORMS[i], so both arrays must keep the
     * same order and length.
     */
    private static final String[] PLATFORM_NAMES = {"QQ空间", "新浪微博", "豆瓣"};
    private static final SHARE_MEDIA[] PLATFORMS = {SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.DOUBAN};

    private final Activity activity;

    private final UMSocialService socialService;

    private String text;

    private String url;

    private AlertDialog dialog;

    public ShareUtil(Activity activity) {
        this.activity = activity;
        this.socialService = UMServiceFactory.getUMSocialService(SHARE_DESCRIPTOR);
    }

    /** The service that signs in with QQ and Sina. */
    public static UMSocialService initLoginService(Activity activity) {
        return UMServiceFactory.getUMSocialService(LOGIN_DESCRIPTOR);
    }

    /** The book's page on the platform. */
    public static String getBookShareUrl(Book book) {
        // Built from the book's ID; choosing the host is left to HttpService.
        return HttpService.buildRandomHostUrl("book/" + book.getBookID());
    }

    /** The book's cover on the platform, the picture a share links to. */
    public static String getShareImageUrl(Book book) {
        return book.getGenericBookCoverURL();
    }

    public String getShareText(Book book) {
        // Uses only the title; post adds the link separately.
        return "我正在用悦读看《" + book.getBookTitle() + "》，推荐给你！";
    }

    /**
     * The text and link the next show() posts. The service takes text only, so the picture is not
     * posted.
     */
    public void setShareContent(String text, String url, Bitmap image) {
        this.text = text;
        this.url = url;
    }

    /** Asks for a platform and posts the content there, telling the user how it went. */
    public void show() {
        dialog = new AlertDialog.Builder(activity).setTitle("分享到")
                .setItems(PLATFORM_NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        post(PLATFORMS[which]);
                    }
                }).create();
        dialog.show();
    }

    private void post(SHARE_MEDIA platform) {
        // A null or empty url posts the text alone; otherwise text and url are joined by one
        // space, so text "A" and url "B" give "A B".
        socialService.setShareContent(StringUtil.isEmpty(url) ? text : text + " " + url);
        socialService.postShare(activity, platform, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
                ToastUtil.show(activity, "开始分享...");
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int status) {
                // Status 200 is treated as success; any other value is reported as a failure.
                ToastUtil.show(activity, status == 200 ? "分享成功" : "分享失败");
            }
        });
    }

    /** Closes the platform choice if it is still open (the screen is going away). */
    public void release() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared so the next show() builds a fresh chooser.
        dialog = null;
    }
}
