/*
 * Runs WifiUploadService on loopback and drives it over real HTTP. Shelf is both the service's
 * WifiUploadListener and a message listener registered with the application. The service's start
 * event hands Shelf the URL and releases a latch, and the setup waits on that latch before any
 * request. Uploads reach Shelf through onFileUploaded, and the book list is served from
 * getBookListJson. The setup order matters: Wi-Fi info, listener registration,
 * WifiUploadService.start and then the Robolectric service lifecycle.
 */
package com.pelverix.nanohttpd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;

import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.MessageHandListener;
import com.pelverix.base.SupperApplication;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class WifiUploadServiceTest {

    /** A shelf with one book that records what the page does to it. */
    private static class Shelf implements WifiUploadListener, MessageHandListener {
        /**
         * Released once an event reports the server started, so requests are not sent before it is
         * listening.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Written by executeEvent and read by the test; volatile makes the write visible whichever
         * thread delivers the event.
         */
        volatile String url;
        String uploadedName;
        String uploadedPath;

        @Override
        public void onFileUploaded(String filename, String path) {
            uploadedName = filename;
            uploadedPath = path;
        }

        @Override
        public String getBookListJson() {
            return "[{\"bookId\":\"7\",\"bookTitle\":\"茶馆\"}]";
        }

        @Override
        public void deleteBook(String bookId) {
        }

        @Override
        public String getBookPath(String bookId) {
            return null;
        }

        @Override
        public void executeEvent(BaseEvent event) {
            // Only events whose extras hold the string "true" under started count. The url extra
            // is read before the latch is released, so a waiter sees it set.
            if ("true".equals(event.getExtra().get("started"))) {
                url = (String) event.getExtra().get("url");
                started.countDown();
            }
        }

        @Override
        public void executeMessage(Message msg) {
        }
    }

    private final Shelf shelf = new Shelf();
    private ServiceController<WifiUploadService> controller;

    @Before
    public void startService() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ((SupperApplication) app).registerMessageListener(shelf);

        // The shelf is handed over before the service is built, so the running server has a
        // listener to call for uploads and the book list.
        WifiUploadService.start(shelf, app);
        // Runs onCreate and then onStartCommand with no flags and start id 1.
        controller = Robolectric.buildService(WifiUploadService.class).create().startCommand(0, 1);
        // Waits at most five seconds; the await result is not checked here, so a late start
        // surfaces as the URL assertion failing.
        shelf.started.await(5, TimeUnit.SECONDS);
    }

    @After
    public void stopService() {
        // Runs the service's onDestroy after every test.
        controller.destroy();
    }

    @Test
    public void uploadedFileReachesTheListener() throws Exception {
        assertEquals("http://127.0.0.1:" + WifiUploadService.PORT, shelf.url);
        // The part's filename is book.txt, yet the expected name comes from the name query
        // parameter.
        String boundary = "----test-boundary";
        String body = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"book.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n"
                + "第一章 开始\r\n"
                + "--" + boundary + "--\r\n";
        HttpURLConnection c = open("/upload?name=%E8%8C%B6%E9%A6%86.txt");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream os = c.getOutputStream();
        os.write(body.getBytes(StandardCharsets.UTF_8));
        os.close();
        // getResponseCode sends the request and blocks until the server answers.
        assertEquals(200, c.getResponseCode());

        // Runs the work queued on the paused main looper before the shelf's fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("茶馆.txt", shelf.uploadedName);
        // The saved file holds only the part's body, without the boundary lines or the CRLF before
        // the closing boundary.
        assertEquals("第一章 开始", FileUtils.readFileToString(new File(shelf.uploadedPath), StandardCharsets.UTF_8));
    }

    @Test
    public void listsTheShelfBooks() throws Exception {
        HttpURLConnection c = open("/books");
        assertEquals(200, c.getResponseCode());
        // The /books response must be the listener's JSON, passed through unchanged.
        assertEquals(shelf.getBookListJson(), IOUtils.toString(c.getInputStream(), StandardCharsets.UTF_8));
    }

    private static HttpURLConnection open(String path) throws Exception {
        // Every request goes to loopback on the service's fixed PORT.
        return (HttpURLConnection) new URL("http://127.0.0.1:" + WifiUploadService.PORT + path).openConnection();
    }
}
