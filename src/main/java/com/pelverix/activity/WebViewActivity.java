/*
 * Hosts a single web page inside the app, built from the title, URL, optional prefix and login
 * flag passed in the launching Intent. onCreate configures the WebView and either loads the URL at
 * once or, when a login check is requested, runs CheckLoginTask and loads the URL with user and
 * channel parameters appended. MyWebViewClient intercepts every navigation: links whose path ends
 * in .apk go to MainActivity.downloadFile, and everything else loads in the same view. A load
 * error records the failing URL in errorUrl and shows a retry view, whose click reloads that URL.
 * Page starts and finishes open and close a progress dialog.
 */
package com.pelverix.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.IntentUtil;
import com.core.sdk.utils.StringUtil;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.task.CheckLoginTask;
import com.pelverix.util.old.Utilities;

import java.net.MalformedURLException;
import java.net.URL;

import roboguice.inject.InjectView;

public class WebViewActivity extends SupperActivity implements View.OnClickListener, DownloadListener {

    @InjectView(R.id.act_webview_wv)
    protected WebView webView;

    @Override
    protected int getContentView() {
        return R.layout.act_webview;
    }

    @InjectView(R.id.fg_book_list_all_retry)
    View errorView;

    /**
     * Address that is finally loaded; onCreate may rewrite it with the prefix, and the login task
     * may rewrite it again with query parameters.
     */
    String url = null;
    boolean checkLogin = false;

    /**
     * Written by MyWebViewClient.onReceivedError and read by onClick to retry; null means no
     * failure has been recorded.
     */
    private volatile String errorUrl = null;

    /**
     * Same as createIntentWithPrefix with no prefix, so the URL is loaded exactly as given.
     */
    public static Intent createIntent(Context context, String title, String url, boolean needUser) {
        return createIntentWithPrefix(context, title, url, needUser, null);
    }

    /**
     * The extra keys used here must match those read back in onCreate and onActionBarCreate;
     * "prefix" is only put when non-null, so a missing extra and a null prefix behave the same.
     */
    public static Intent createIntentWithPrefix(Context context, String title, String url, boolean needUser, String prefix) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("check_login", needUser);
        if (prefix != null) {
            intent.putExtra("prefix", prefix);
        }
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset and wire the error view and the WebView settings before any load, so the first
        // page already goes through MyWebViewClient.
        errorUrl = null;
        errorView.setVisibility(View.GONE);
        errorView.setOnClickListener(this);
        // Every load bypasses the WebView cache, so a retry always fetches the page again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new MyWebViewClient());
        webView.setDownloadListener(this);
        checkLogin = getIntent().getBooleanExtra("check_login", false);
        url = getIntent().getStringExtra("url");
        // A missing or blank URL leaves the page empty; the client and listeners are still
        // installed.
        if (url == null || url.trim().length() == 0)
            return;
        String prefix = getIntent().getStringExtra("prefix");
        // The prefix is simply concatenated in front, so a prefix p and a url q give pq; an empty
        // prefix leaves the URL unchanged.
        if (!TextUtils.isEmpty(prefix)) {
            this.url = prefix + url;
        }
        if (checkLogin == false) {
            webView.loadUrl(url);
        } else {
            // The page is loaded only from onSuccess, so it stays blank unless the login check
            // succeeds.
            new CheckLoginTask(this) {
                @Override
                protected void onSuccess(Void result) throws Exception {
                    appendUserParams(result);

                }

                protected void appendUserParams(Void result) throws Exception {
                    StringBuffer buffer = new StringBuffer(WebViewActivity.this.url);
                    // The account name is lowercased before it becomes the userId parameter.
                    String userID = getAccount().name;
                    userID = StringUtil.toLowerCase(userID);
                    // Chooses the query separator: a URL that already has a query such as x?a=1
                    // gets "&", while x gets "?", so the added parameters always form a valid
                    // query.
                    if (WebViewActivity.this.url.contains("?")) {
                        buffer.append("&");
                    } else {
                        buffer.append("?");
                    }
                    buffer.append("userFrom=android_aireader&userId=" + userID + "&" + "channelId=" + SupperApplication.getChannelId());
                    WebViewActivity.this.url = buffer.toString();
                    WebViewActivity.this.webView.loadUrl(WebViewActivity.this.url);
                }
            }.execute();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否触发按键为back键
        boolean result = false;
        // Back first walks the WebView's own history; only when there is no earlier page does it
        // fall through to the activity's default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            // 如果按下的是回退键且历史记录里确实还有页面
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        // A blank or missing title yields no ActionBarMenu.
        String title = getIntent().getStringExtra("title");
        if (title == null || title.trim().length() == 0) {
            return null;
        }
        return new ActionBarMenu(title);
    }

    /**
     * Routes every link click through this app: .apk links are downloaded, and all other links
     * stay in this WebView.
     */
    private class MyWebViewClient extends WebViewClient {
        //如果希望使用我们自己的 WebView 来显示Web内容就必须重载 WebViewClient
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            super.shouldOverrideUrlLoading(view, url);
            // Any new navigation hides a previously shown error view.
            errorView.setVisibility(View.GONE);
            if (url == null || url.trim().length() == 0) {
                return true;
            }
            url = url.trim();
            String domain = null;
            // The check string is rebuilt from protocol, authority and path only, dropping the
            // query. For example, a link whose path ends in App.APK followed by ?v=2 becomes a
            // lowercased string ending in app.apk, so the .apk test still matches.
            try {
                URL u = new URL(url);
                String pathString = "";
                if (u.getPath() != null) {
                    pathString = u.getPath();
                }
                domain = u.getProtocol() + "://" + u.getAuthority() + pathString;
                domain = StringUtil.toLowerCase(domain);
            } catch (MalformedURLException e) {
                // An unparseable URL is tested as-is, without lowercasing.
                domain = url;
                e.printStackTrace();
            }
            // The file name comes from the reduced string; when none can be extracted, one is
            // built from the full URL plus ".apk".
            if (domain != null && domain.endsWith(".apk")) {
                String filename = Utilities.getFileNameFromUrl(domain);
                if (TextUtils.isEmpty(filename)) {
                    filename = Utilities.createFileName(url) + ".apk";
                }
                MainActivity.downloadFile(url, filename);
            } else {
                view.loadUrl(url);
            }
            // Always true, because both branches have already handled the URL themselves.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Remember which URL failed so the retry view can reload it.
            errorUrl = failingUrl;
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Opened on every page start and closed in onPageFinished.
            showProgressDialog("努力加载中...");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            closeProgressDialog();
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Downloads triggered by the page are handed to an external browser instead of being
        // handled here.
        Intent intent = IntentUtil.createBrowserIntent(url);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // The retry only acts when a failing URL was recorded, and it hides the error view once
        // the reload has started.
        if (v == errorView) {
            if (errorUrl != null && errorUrl.trim().length() > 0) {
                webView.loadUrl(errorUrl);
                errorView.setVisibility(View.GONE);
            }
        }
    }
}
