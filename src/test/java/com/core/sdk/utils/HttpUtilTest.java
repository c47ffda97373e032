/*
 * Tests HttpUtil against a local HttpServer. The handler stores what each request carried in
 * received and answers plain text for GET and JSON otherwise, with 404 for /missing. Each test
 * builds a request with buildRequest or HttpGet, runs it with execute for a wanted result class,
 * and checks both sides. One test also checks getStringFromInputStream on a character split across
 * reads.
 */
package com.core.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HttpUtilTest {

    private HttpServer server;
    private String baseUrl;
    /**
     * Written on the server's thread; the tests read it only after execute has returned the reply.
     */
    private final Map<String, String> received = new HashMap<String, String>();

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port on loopback, and baseUrl uses the port the server got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.put("method", exchange.getRequestMethod());
            received.put("uri", exchange.getRequestURI().toString());
            received.put("token", exchange.getRequestHeaders().getFirst("token"));
            received.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
            received.put("body", readAll(exchange.getRequestBody()));
            byte[] reply = (exchange.getRequestMethod().equals("GET") ? "你好" : "{\"ok\":\"yes\"}")
                    .getBytes(StandardCharsets.UTF_8);
            // The status depends only on the path: /missing gets 404 and everything else 200, with
            // the same body either way.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getSendsHeadersAndReturnsBodyText() throws Exception {
        HttpUriRequest request = HttpUtil.buildRequest(baseUrl + "/book?id=7", HttpUtil.Method.GET, null,
                HttpUtil.ParamSendType.text, Collections.singletonMap("token", "t1"));
        // String.class returns the body as text, which must decode "你好" correctly.
        String body = HttpUtil.execute(request, String.class);

        assertEquals("你好", body);
        assertEquals("GET", received.get("method"));
        assertEquals("/book?id=7", received.get("uri"));
        assertEquals("t1", received.get("token"));
    }

    @Test
    public void postSendsUtf8FormAndDecodesJsonReply() throws Exception {
        // LinkedHashMap keeps name before n, and the exact body check depends on that order.
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("name", "书");
        form.put("n", "1");
        HttpUriRequest request = HttpUtil.buildRequest(baseUrl + "/save", HttpUtil.Method.POST, form,
                HttpUtil.ParamSendType.text, null);
        Map<?, ?> reply = HttpUtil.execute(request, Map.class);

        assertEquals("yes", reply.get("ok"));
        assertEquals("POST", received.get("method"));
        assertEquals("/save", received.get("uri"));
        // The form is URL-encoded in insertion order, with the non-ASCII value percent-encoded
        // from its UTF-8 bytes.
        assertEquals("name=%E4%B9%A6&n=1", received.get("body"));
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", received.get("contentType"));
    }

    @Test
    public void unreadAndFailedAnswersHandTheirConnectionBack() throws Exception {
        // more answers than the ten connections a host may hold at once
        for (int i = 0; i < 12; i++) {
            // void.class leaves the 200 body unread. The loop makes 24 requests, so each
            // connection must go back to the pool for later requests to get one.
            HttpUtil.execute(new HttpGet(baseUrl + "/ping"), void.class);
            try {
                HttpUtil.execute(new HttpGet(baseUrl + "/missing"), String.class);
                fail("a 404 was read as an answer");
            } catch (RuntimeException e) {
                // A 404 must throw a RuntimeException with exactly this message, and its
                // connection must still be freed.
                assertEquals("http response code 404 invalid", e.getMessage());
            }
        }
    }

    @Test
    public void aCharacterAcrossTwoReadChunksIsKeptWhole() throws Exception {
        // 1023 ASCII bytes, then two 3-byte UTF-8 characters, make 1029 bytes. Byte 1024 is the
        // first byte of the first character, so a 1024-byte chunk would end mid-character.
        // getBytes() uses the default charset, so this holds where that charset is UTF-8.
        String text = new String(new char[1023]).replace('\0', 'a') + "你好";
        assertEquals(text, HttpUtil.getStringFromInputStream(new ByteArrayInputStream(text.getBytes())));
    }

    static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        // Decoded as UTF-8 only after all the bytes are collected, so no character is split.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
