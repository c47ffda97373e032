/*
 * Sends HTTP requests through one shared Apache HttpClient and turns the replies into raw
 * responses, strings, bitmaps or Gson-parsed objects. A caller first builds a request with
 * buildRequest, which picks a method-specific factory, fills a form or JSON byte body for POST and
 * PUT, and adds headers. The caller then passes that request to execute. execute creates the
 * pooled, thread-safe client under a lock on first use, and later calls reuse it. The
 * stream-closing helpers are shared with the reading path in execute, which closes its reader and
 * stream once decoding ends.
 */
package com.core.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public final class HttpUtil {

    private static final String TAG = HttpUtil.class.getSimpleName();
    /**
     * Handed to the client as its default content charset in getHttpClient.
     */
    public final static Charset CHARSET_DEFAULT = Charset.forName("UTF-8");
    //连接池超时
    public static final int TIME_OUT_POOL = 2000;
    //连接超时
    public static final int TIME_OUT_CONNECTION = 10000;
    //连接建立以后　和服务器交互时的最长等待时间  ,超过这个时间没动静，socket会自动断开连接
    public static final int TIME_OUT_SOCKET = 60000;

    /**
     * Created once by getHttpClient and then shared by every request; it is only read and written
     * inside that synchronized method.
     */
    private static DefaultHttpClient httpClient = null;
    /**
     * One parameter set that both the connection manager and the client are built from, so the
     * timeouts and pool limits set on it apply to both.
     */
    private static final HttpParams httpParams = new BasicHttpParams();

    //最大连接总数
    private static final int MAX_CONNECTIONS_DEFAULT = 1000;

    //每一条路由最大连接数
    private static final int MAX_PER_ROUTE = 10;

    /**
     * Socket buffer size in bytes (8 KB).
     */
    private static final int SOCKET_BUFFER_SIZE_DEFAULT = 8192;

    /**
     * 0.构造请求本体
     * @param url
     * @param method
     * @param data
     * @param headers
     * @return
     * @throws Exception
     */
    public final static HttpUriRequest buildRequest(String url, Method method, Object data, ParamSendType sendType, Map<String, String> headers)
            throws Exception {
        HttpUriRequest request = null;
        // GET and DELETE ignore data and sendType; only POST and PUT build a body from them.
        switch (method) {
            case POST: {
                request = createRequest_Post(url, data, sendType);
            }
            break;
            case GET: {
                request = createRequest_Get(url);
            }
            break;
            case PUT: {
                request = createRequest_Put(url, data, sendType);
            }
            break;
            case DELETE: {
                request = createRequest_Delete(url);
            }
            break;
            default:
                request = createRequest_Get(url);
                break;
        }
        // addHeader appends rather than replaces, so a header already on the request is kept next
        // to the new one; a null or empty map adds nothing.
        if (headers != null && headers.size() > 0) {
            for (String key : headers.keySet()) {
                request.addHeader(key, headers.get(key));
            }
        }
        return request;
    }

    /**
     * 1.发起请求
     * @param request
     * @return
     * @throws Exception
     */
    public final static HttpResponse execute(HttpUriRequest request) throws Exception {
        // Passing HttpResponse.class returns the response unread, so the caller must consume or
        // abort its entity to free the pooled connection.
        return execute(request, HttpResponse.class);
    }

    /**
     * With a null type or HttpResponse, the raw response is returned and the caller must consume
     * its entity. With void.class it returns null and the body is consumed unread. Any other type
     * needs status 200, or a RuntimeException carrying the code is thrown.
     */
    public final static <T> T execute(HttpUriRequest request, Type clazz)  throws Exception {
        T result = null;

        // Network failures surface here as IOExceptions, once the retry handler set in
        // getHttpClient has stopped retrying.
        HttpResponse response = getHttpClient().execute(request);
        if (clazz == null || clazz == HttpResponse.class) {
            result = (T) response;
        } else if(clazz == void.class){
            // The body is not needed: consuming it hands the connection back to the pool.
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        }else {
            InputStream is = null;
            InputStreamReader isr = null;

            int resCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 is decoded; other 2xx codes, such as 204, take the error branch and
            // throw.
            if (resCode == HttpStatus.SC_OK) {
                is = response.getEntity().getContent();
                try {
                    // BitmapFactory returns null instead of throwing when the bytes are not an
                    // image, so a Bitmap result can be null.
                    if (clazz == Bitmap.class) {
                        result = (T) BitmapFactory.decodeStream(is);
                    } else if (clazz == String.class) {
                        // getStringFromInputStream closes the stream itself.
                        result = (T) getStringFromInputStream(is);
                    } else {
                        // The reader decodes with the platform default charset, not
                        // CHARSET_DEFAULT.
                        isr = new InputStreamReader(is);
                        // clazz is a Type, so a parameterized type can be passed as well as a
                        // plain class.
                        result = GsonUtil.getGson().fromJson(isr, clazz);
                    }
                } finally {
                    // The reader is closed before the stream it wraps; the separate stream close
                    // covers the Bitmap and String paths, which create no reader.
                    closeInputStreamReader(isr);
                    closeInputStream(is);
                }
            }else {
                // The error body is consumed, so the connection goes back to the pool.
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
                // The message carries the status, for example "http response code 404 invalid".
                throw new RuntimeException("http response code " + resCode + " invalid");
            }
        }
        return result;
    }

    /**
     * Synchronized so that concurrent first calls build only one client; after that, every call
     * returns the cached instance at once.
     */
    private static synchronized HttpClient getHttpClient() {


        if (httpClient != null) {
            return httpClient;
        }

        // A request waits at most 2 seconds for a free pooled connection before failing.
        ConnManagerParams.setTimeout(httpParams, TIME_OUT_POOL);
        // At most 10 connections to one route and 1000 in total; an 11th parallel request to the
        // same host waits on the pool for up to TIME_OUT_POOL.
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(MAX_PER_ROUTE));
        ConnManagerParams.setMaxTotalConnections(httpParams, MAX_CONNECTIONS_DEFAULT);

        HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT_CONNECTION);
        // A read may wait 60 seconds for data once connected, while connecting itself may take 10
        // seconds.
        HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT_SOCKET);
        // Stale checking tests a pooled connection before reusing it, at the cost of a short check
        // per request.
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        HttpConnectionParams.setSocketBufferSize(httpParams, SOCKET_BUFFER_SIZE_DEFAULT);

        // Expect: 100-continue lets the server refuse a POST or PUT before its body is sent.
        HttpProtocolParams.setUseExpectContinue(httpParams, true);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, CHARSET_DEFAULT.name());

        HttpClientParams.setRedirecting(httpParams, true);

        // 设置我们的HttpClient支持HTTP和HTTPS两种模式  
        SSLSocketFactory socketFactory = getOldSocketFactory();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Ports 80 and 443 apply only to URLs that give no port of their own.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", socketFactory, 443));

        // 使用线程安全的HttpClient
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        // The client and its pool share httpParams, so the limits set above apply to both.
        httpClient = new DefaultHttpClient(cm, httpParams);
        // With circular redirects allowed, a redirect back to a URL already visited is followed
        // instead of being rejected.
        httpClient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);

        // executionCount starts at 1, so a request runs at most three times. Trace: a GET that
        // fails with NoHttpResponseException is retried after counts 1 and 2 and dropped at 3. A
        // POST that gets NoHttpResponseException is also retried, but a POST failing with another
        // IOException is not.
        HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {
            @Override
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                //最多重试3次
                if (executionCount >= 3) {
                    return false;
                }
                //服务器没有响应时重试
                if (exception instanceof NoHttpResponseException) {
                    return true;
                }
                // 不重试SSL握手异常
                if (exception instanceof SSLHandshakeException) {
                    return false;
                }
                //重试，如果请求是考虑幂等
                HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
                // Requests without a body, such as GET and DELETE, count as idempotent and are
                // retried after any other IOException; POST and PUT are not retried here, since
                // the server may already have acted on their bodies.
                return !(request instanceof HttpEntityEnclosingRequest);
            }
        };
        httpClient.setHttpRequestRetryHandler(requestRetryHandler);
        return httpClient;
    }

    /**
     * Uses the library's default SSL factory with browser-compatible hostname rules for wildcard
     * certificates.
     */
    private final static SSLSocketFactory getOldSocketFactory() {
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        return socketFactory;
    }

    private final static HttpPost createRequest_Post(String url, Object data, ParamSendType sendType) throws Exception {
        HttpPost post = new HttpPost(url);
        // Any sendType other than byteArray, including null, sends a URL-encoded form.
        if(sendType == ParamSendType.byteArray){
            post.setEntity(convertToByteArrayEntity(data));
        } else{
            // The form is encoded as UTF-8; data that is not a Map yields an empty form body.
            post.setEntity(new UrlEncodedFormEntity(buildParams(data), "UTF-8"));
        }
        return post;
    }

    private final static HttpGet createRequest_Get(String url) throws Exception {
        return new HttpGet(url);
    }

    private final static HttpPut createRequest_Put(String url, Object data, ParamSendType sendType) throws Exception {
        HttpPut put = new HttpPut(url);
        if(sendType == ParamSendType.byteArray){
            put.setEntity(convertToByteArrayEntity(data));
        } else{
            put.setEntity(new UrlEncodedFormEntity(buildParams(data), "UTF-8"));
        }
        return put;
    }

    private final static HttpDelete createRequest_Delete(String url) throws Exception {
        return new HttpDelete(url);
    }

    /**
     * Gson turns data into JSON, which is sent as octet-stream bytes in the platform default
     * charset. For example, a map with a="1" becomes {"a":"1"}, and null data becomes the text
     * null.
     */
    private static ByteArrayEntity convertToByteArrayEntity(Object data){
        String json = GsonUtil.getGson().toJson(data);
        ByteArrayEntity byteArrayEntity = new ByteArrayEntity(json.getBytes());
        byteArrayEntity.setContentType("application/octet-stream");
        return byteArrayEntity;
    }

    /**
     * Only a Map produces pairs, and its keys and values are cast as strings; any other object, or
     * null, gives an empty list. Pairs follow the map's iteration order.
     */
    private static final List<NameValuePair> buildParams(Object data) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (data instanceof Map) {
            Map<String ,String> paramMap = (Map<String ,String>) data;
            if (data != null && paramMap.size() > 0) {
                for (String key : paramMap.keySet()) {
                    params.add(new BasicNameValuePair(key, paramMap.get(key))); // 添加到list
                }
            }
        }
        return params;
    }


    /**
     * Reads in 1024-byte chunks and decodes the whole body at once with the platform default
     * charset, so no character is split between chunks. It always closes both the buffered wrapper
     * and the source stream.
     */
    public final static String getStringFromInputStream(InputStream is) throws IOException{
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int length;
        try {
            while ((length = bis.read(buf, 0, buf.length)) != -1) {
                sb.write(buf, 0, length);
            }
        } finally {
            if (bis != null) {
                bis.close();
            }
            if (is != null) {
                is.close();
            }
        }
        return sb.toString();
    }

    /**
     * Prints and swallows the IOException, so a failing close never breaks the caller's finally
     * block; null is ignored.
     */
    public static void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeInputStreamReader(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Catches any Exception, not just IOException.
     */
    public static void closeFileOutPutStream(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Aborts the request before closing, which shuts the connection down instead of reading the
     * rest of the body. When instream is null, nothing happens, not even the abort.
     */
    public static void closeInputStream(InputStream instream, HttpUriRequest request) {
        if (instream != null) {
            try {
                try {
                    request.abort();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                instream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Also used by OKHttpUtil.buildRequest, which accepts only GET and POST.
     */
    public enum Method {
        POST, GET, PUT, DELETE
    }

    /**
     * byteArray sends Gson JSON as octet-stream; text sends a URL-encoded form built from a Map.
     */
    public enum ParamSendType {
        byteArray, text
    }

}
