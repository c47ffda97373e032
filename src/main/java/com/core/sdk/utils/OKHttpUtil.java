/*
 * Sends requests through one lazily built OkHttp client and turns the replies into a raw Response,
 * a string, a bitmap or a Gson-parsed object, or null for void. buildRequest makes GET requests by
 * appending the parameters to the URL as a query and POST requests by sending them as a form body,
 * then adds headers. execute runs a request synchronously on the calling thread. init must run
 * before the first execute: the client is created only once, and it takes the session-cached SSL
 * factory only if a Context is set by then.
 */
package com.core.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.net.Uri;
import android.text.TextUtils;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class OKHttpUtil {


    //连接超时
    public static final int TIME_OUT_CONNECTION = 10 * 1000;
    public final static Charset CHARSET_DEFAULT = Charset.forName("UTF-8");

    private static OkHttpClient okHttpClient = null;
    /**
     * Read only when the client is first built; setting it later does not change the existing
     * client.
     */
    public static Context mContext = null;
    public static void init(Context context){
        mContext = context;
    }

    public static <T> T execute(Request request, Type clazz) throws Exception {
        Response response = getOkHttpClient().newCall(request).execute();
        // Unlike HttpUtil.execute, the status code is not checked, so an error body is returned or
        // parsed like a success.
        T result = (T) response;
        if(clazz == null || clazz == Response.class){
            result = (T) response;
        } else if(clazz == void.class){
            // The body is not needed: closing it hands the connection back to the pool.
            response.body().close();
            result = null;
        } else if(clazz == String.class){
            // string() reads the whole body into memory and closes it.
            result = (T) response.body().string();
        } else if(clazz == Bitmap.class){
            byte[] bytes = response.body().bytes();
            result = (T) BitmapFactory.decodeByteArray(bytes, 0,bytes.length);
        } else{
            // try-with-resources closes the reader, and with it the response body.
            try (Reader reader = response.body().charStream()) {
                result = GsonUtil.getGson().fromJson(reader, clazz);
            }
        }
        return result;
    }

    public static Request buildRequest(String url, HttpUtil.Method method, Map<String,String> params, Map<String,String> headers) {

        Request.Builder builder = null;
        if(method == HttpUtil.Method.GET){
            builder = buildRequestByGet(url, params);
        } else if(method == HttpUtil.Method.POST){
            builder = buildRequestByPost(url, params);
        } else {
            // PUT and DELETE are rejected with a RuntimeException that names the method.
            throw new RuntimeException(method.name() + " is Supported ?");
        }

        if (headers != null && headers.size() > 0) {
            for (String key : headers.keySet()) {
                builder.addHeader(key, headers.get(key));
            }
        }

        return builder.build();
    }

    private static synchronized OkHttpClient getOkHttpClient(){
        if(okHttpClient != null){
            return okHttpClient;
        }

        okHttpClient = new OkHttpClient();
        okHttpClient.setFollowRedirects(true);
        okHttpClient.setFollowSslRedirects(true);
        okHttpClient.setRetryOnConnectionFailure(true);
        // 有Context时使用带会话缓存的SSL工厂
        if(mContext != null){
            // The handshake timeout is 10 seconds, and the SSLSessionCache lets later connections
            // resume earlier TLS sessions.
            SSLSocketFactory socketFactory = SSLCertificateSocketFactory.getDefault(TIME_OUT_CONNECTION, new SSLSessionCache(mContext));
            okHttpClient.setSslSocketFactory(socketFactory);
        }
        return okHttpClient;
    }

    private static Request.Builder buildRequestByGet(String url, Map<String,String> map){

        StringBuilder sb = new StringBuilder(url);
        if(map != null && map.size() > 0){
            String query = Uri.parse(url).getQuery();
            // The first separator depends on whether the URL already has a query: with {y: "2"},
            // "a?x=1" becomes "a?x=1&y=2", while "a" becomes "a?y=2".
            boolean isHaveParam = query != null && query.trim().length() > 0;
            for(String key : map.keySet()) {
                if(isHaveParam) {
                    sb.append("&");
                } else{
                    sb.append("?");
                    isHaveParam = true;
                }

                String value = map.get(key);
                if(TextUtils.isEmpty(value)){
                    continue;
                }
                // Only the value is escaped with Uri.encode; the key is appended as given.
                sb.append(key + "=" + Uri.encode(value));
            }
        }

        return new Request.Builder().url(sb.toString());
    }

    private static Request.Builder buildRequestByPost(String url, Map<String,String> map){
        FormEncodingBuilder builder = new FormEncodingBuilder();
        if (map != null && map.size() > 0) {
            for (String key : map.keySet()) {
                String value = map.get(key);
                // Null or empty values are left out of the form.
                if(TextUtils.isEmpty(value)){
                    continue;
                }
                try {
                    builder.add(key, value);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        RequestBody requestBody = builder
                .build();
        return new Request.Builder().
                url(url).
                post(requestBody);
    }
}
