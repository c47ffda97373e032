/*
 * Tests the in-app web viewer against a local HTTP server. It covers loading the start page,
 * following links, showing and using a retry view when a load fails, going back through history
 * with the back key, and handing apk links to DownloadManager. Where a real WebView would act on
 * its own, the test calls the WebViewClient methods itself: shouldOverrideUrlLoading and
 * onReceivedError. The server starts fresh before each test and stops after it. linkOf fetches a
 * page over HTTP to learn the next address.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelverix.R;
import com.pelverix.base.SupperApplication;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class WebViewActivityTest {

    private HttpServer server;
    private String base;

    @Before
    public void startPages() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address. base is then built from
        // the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Each page echoes its path and links to /next followed by the path without its
            // leading slash. So /help links to /nexthelp, which links to /nextnexthelp.
            byte[] body = ("<html><body>" + path + " <a href=\"/next" + path.substring(1) + "\">下一页</a></body></html>").getBytes(StandardCharsets.UTF_8);
            // The content length is the body's length in UTF-8 bytes, not in characters, because
            // the link text is not ASCII.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopPages() {
        server.stop(0);
    }

    /** The first link of the page, as the server serves it. */
    private String linkOf(String url) throws Exception {
        // Fetches the page over real HTTP and takes its first href. The server's links are bare
        // paths, so base is prefixed to make them absolute.
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(IOUtils.toString(new URL(url), StandardCharsets.UTF_8));
        assertTrue(m.find());
        return base + m.group(1);
    }

    /**
     * A down event followed by an up event makes one back press.
     */
    private static void pressBack(WebViewActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void opensFollowsRetriesAndGoesBack() throws Exception {
        String first = base + "/help";
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createIntent(SupperApplication.getAppContext(), "帮助", first, false)).setup().get();
        WebView webView = activity.findViewById(R.id.act_webview_wv);
        ShadowWebView page = shadowOf(webView);
        View retry = activity.findViewById(R.id.fg_book_list_all_retry);
        assertEquals("帮助", activity.getActionBarMenu().getTitleView().getText().toString());
        // During setup the activity asked the WebView to load the given url, and the shadow
        // recorded it.
        assertEquals(first, page.getLastLoadedUrl());
        // The shadow fetches nothing: it reports each load to the clients, and the test commits
        // the pages that load into the history. A chrome client counts the loads started.
        final List<String> loads = new ArrayList<String>();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Records the view's url whenever progress 10 is reported. The assertions below
                // expect exactly one such report for each load the activity starts.
                if (newProgress == 10) {
                    loads.add(view.getUrl());
                }
            }
        });
        page.performSuccessfulPageLoadClientCallbacks();
        page.pushEntryToHistory(first);

        WebViewClient client = page.getWebViewClient();
        String second = linkOf(first);
        // true means the activity handles the navigation itself. Idling the main looper lets any
        // load it posted run, which must report the second page once.
        assertTrue(client.shouldOverrideUrlLoading(webView, second));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(second), loads);
        page.pushEntryToHistory(second);

        // the next page fails to load: the retry view shows, and a click loads it again
        String third = linkOf(second);
        // With the server stopped, the third page cannot be reached. The error is still reported
        // by hand below.
        server.stop(0);
        client.shouldOverrideUrlLoading(webView, third);
        ShadowLooper.idleMainLooper();
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", third);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, retry.getVisibility());
        // The list holds second, then third twice: the failed attempt and the retry each count as
        // one load.
        assertEquals(Arrays.asList(second, third, third), loads);
        page.pushEntryToHistory(third);

        // Each back press steps one entry back through the three pushed pages. Only at the first
        // page does the press finish the activity.
        pressBack(activity);
        assertEquals(second, webView.getUrl());
        pressBack(activity);
        assertEquals(first, webView.getUrl());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anApkLinkIsDownloadedFromTheAddressAsLinked() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createIntent(SupperApplication.getAppContext(), "帮助", base + "/help", false)).setup().get();
        WebView webView = activity.findViewById(R.id.act_webview_wv);
        // The query string must survive, so the download request carries the url exactly as
        // linked.
        String apk = base + "/Files/Reader.apk?v=2";
        // The apk link is taken over, which returns true, and one download request is queued
        // instead of the page being loaded.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, apk));

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(apk, shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
    }
}
