/*
 * Runs OKHttpUtil against a local JDK HttpServer that records the last request's method, path with
 * query, User-Agent and body, and always answers with the same small JSON object. Each test builds
 * a request with buildRequest, sends it with execute, and then checks both the decoded reply and
 * what reached the server. OKHttpUtil.init is given the Robolectric application before any request
 * is built, so it is the first step of setup.
 */
package com.core.sdk.utils;

import static org.junit.Assert.assertEquals;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.Request;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OKHttpUtilTest {

    private HttpServer server;
    private String baseUrl;
    /**
     * Written by the server's handler thread and read by the test after execute returns; it holds
     * only the latest request.
     */
    private final Map<String, String> received = new HashMap<String, String>();

    @Before
    public void startServer() throws Exception {
        OKHttpUtil.init(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which is read back into baseUrl; backlog 0 asks
        // for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.put("method", exchange.getRequestMethod());
            // The raw path and raw query keep the percent-encoding exactly as it was sent, so the
            // encoding itself is what gets checked.
            received.put("uri", exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
            received.put("agent", exchange.getRequestHeaders().getFirst("User-Agent"));
            received.put("body", HttpUtilTest.readAll(exchange.getRequestBody()));
            byte[] reply = "{\"count\":3}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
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
    public void getAppendsEncodedParamsToQuery() throws Exception {
        Request request = OKHttpUtil.buildRequest(baseUrl + "/list?page=1", HttpUtil.Method.GET,
                Collections.singletonMap("key", "三 国"), Collections.singletonMap("User-Agent", "reader"));
        String body = OKHttpUtil.execute(request, String.class);

        assertEquals("{\"count\":3}", body);
        assertEquals("GET", received.get("method"));
        // The URL already has a query, so the new parameter is joined with &; each UTF-8 byte of
        // the Chinese characters becomes %XX, and the space becomes %20 rather than +.
        assertEquals("/list?page=1&key=%E4%B8%89%20%E5%9B%BD", received.get("uri"));
        assertEquals("reader", received.get("agent"));
    }

    @Test
    public void postSendsFormWithoutEmptyValuesAndDecodesJson() throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("bookID", "42");
        params.put("empty", "");
        params.put("title", "书");
        Request request = OKHttpUtil.buildRequest(baseUrl + "/buy", HttpUtil.Method.POST, params, null);
        Map<?, ?> reply = OKHttpUtil.execute(request, Map.class);

        // With Map as the target type, the JSON number 3 comes back as the Double 3.0.
        assertEquals(3.0, reply.get("count"));
        assertEquals("POST", received.get("method"));
        assertEquals("/buy", received.get("uri"));
        // The parameter with an empty value is left out of the form body, and 书 is sent as its
        // three UTF-8 bytes, percent-encoded.
        assertEquals("bookID=42&title=%E4%B9%A6", received.get("body"));
    }

    @Test
    public void anUnreadAnswerHandsItsConnectionBack() throws Exception {
        int idle = ConnectionPool.getDefault().getIdleConnectionCount();
        // With void.class the reply body is never read; the test expects the connection to return
        // to OkHttp's default pool as idle, raising the idle count by one.
        OKHttpUtil.execute(OKHttpUtil.buildRequest(baseUrl + "/ping", HttpUtil.Method.GET, null, null), void.class);
        assertEquals(idle + 1, ConnectionPool.getDefault().getIdleConnectionCount());
    }
}
