/*
 * Builds every server address the app uses and sends every API call through one POST-and-parse
 * path. Service classes such as UserService start from getCommonParams, add their own fields, and
 * pass the map to call, callForFlag or callForResult. callForResult posts the form, parses the
 * body as Result<T> with Gson, and turns a missing or failed result into an exception. All
 * addresses derive from the server_url string resource, normalised to end in a slash. The device
 * id is created once and then read back from ShareRefrenceUtil on every later request.
 */
package com.pelverix.http;

import android.provider.Settings;

import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.HttpUtil;
import com.core.sdk.utils.OKHttpUtil;
import com.core.sdk.utils.StringUtil;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.pelverix.R;
import com.pelverix.base.SupperApplication;
import com.pelverix.exception.ErrorDefinition;
import com.pelverix.exception.GoldCoinTooLittleException;
import com.pelverix.exception.ServerException;
import com.pelverix.exception.UserNeverLoginedException;
import com.pelverix.exception.YZMErrorException;
import com.pelverix.model.Result;
import com.pelverix.util.ShareRefrenceUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;

/**
 * The book platform's addresses and the request plumbing of BookService and UserService.
 * An API call posts a form to base + "api/" + action and gets a Result JSON back; a Result that is
 * not a success becomes an exception: errorCode 401 UserNeverLoginedException, 402
 * GoldCoinTooLittleException, 403 YZMErrorException, any other a ServerException.
 */
public class HttpService {

    /**
     * Each of these codes picks its own exception type in callForResult; every other failing code
     * becomes a ServerException.
     */
    static final int CODE_NEED_LOGIN = 401;
    static final int CODE_GOLD_TOO_LITTLE = 402;
    static final int CODE_WRONG_CODE = 403;

    /** The server's base address (the string resource server_url), ending in '/'. */
    private static String getBaseUrl() {
        String url = SupperApplication.getAppContext().getString(R.string.server_url);
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getApiUrl(String action) {
        return getBaseUrl() + "api/" + action;
    }

    /**
     * What every request tells the server: the device and the signed-in user with the token
     * (password) that proves it. A new map each call, so callers may add to it.
     */
    public static Map<String, String> getCommonParams() {
        Map<String, String> params = new HashMap<String, String>();
        // getDeviceId may create and store the id here, on the first request of a fresh install.
        params.put("deviceID", getDeviceId());
        // nonNull keeps the userID and token keys present with an empty value when nobody is
        // signed in, so the form always carries all three fields.
        params.put("userID", nonNull(SupperApplication.getLoginUserName()));
        params.put("token", nonNull(SupperApplication.getLoginUserToken()));
        return params;
    }

    /**
     * Holds the same three fields as getCommonParams, as name-value pairs; their order follows
     * HashMap iteration and is not fixed.
     */
    public static List<BasicNameValuePair> getCommonParamList() {
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        for (Map.Entry<String, String> e : getCommonParams().entrySet()) {
            list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        return list;
    }

    /** Where a book's file (its bookURL, relative to the server or absolute) is downloaded from. */
    public static String getBookDownloadUrl(String bookUrl) {
        // An absolute bookURL passes through unchanged; a relative one loses one leading slash, so
        // "/a/b.txt" and "a/b.txt" both give base + "books/a/b.txt".
        return isAbsolute(bookUrl) ? bookUrl : getBaseUrl() + "books/" + trimSlash(bookUrl);
    }

    /**
     * The book's file on a backup line. Every download host is the one server here, so the line
     * becomes a path segment and the domain is not used.
     */
    public static String getBackupDownloadUrl(String bookUrl, String line, String domain) {
        // The result is base + "books/" + line + "/" + whatever StringUtil.getFileName takes from
        // bookUrl; for line "2" that is base + "books/2/<name>".
        return getBaseUrl() + "books/" + line + "/" + StringUtil.getFileName(bookUrl);
    }

    /** An image or file address of the server; a relative one is resolved against the server's base. */
    public static String buildRandomHostUrl(String url) {
        // Empty input and absolute addresses come back as given; only a relative path is joined to
        // the base, after one leading slash is removed.
        if (StringUtil.isEmpty(url) || isAbsolute(url)) {
            return url;
        }
        return getBaseUrl() + trimSlash(url);
    }

    /** Posts the action and returns the Result's returnJSON as the given type. */
    static <T> T call(String action, Map<String, String> params, Type type, ErrorDefinition definition) throws Exception {
        // Keeps only returnJSON and drops the Result's other fields; use callForResult when a
        // caller needs them.
        Result<T> result = callForResult(action, params, type, definition);
        return result.getReturnJSON();
    }

    /** Posts an action whose answer is a flag: true only when the server says true. */
    static boolean callForFlag(String action, Map<String, String> params, ErrorDefinition definition) throws Exception {
        Boolean ok = call(action, params, Boolean.class, definition);
        // A null returnJSON, such as a successful Result without the field, reads as false instead
        // of failing on unboxing.
        return ok != null && ok;
    }

    /** Posts the action and returns the whole Result, its returnJSON of the given type. */
    static <T> Result<T> callForResult(String action, Map<String, String> params, Type type, ErrorDefinition definition) throws Exception {
        // Errors thrown by the request itself are not caught here, so they reach the caller
        // unchanged before any parsing starts.
        String body = OKHttpUtil.execute(OKHttpUtil.buildRequest(getApiUrl(action), HttpUtil.Method.POST, params, null), String.class);
        Result<T> result;
        try {
            // TypeToken.getParameterized builds Result<type> at run time, so the generic
            // returnJSON is parsed into the caller's class. A body Gson cannot parse is handled
            // exactly like an empty one.
            result = GsonUtil.getGson().fromJson(body, TypeToken.getParameterized(Result.class, type).getType());
        } catch (JsonParseException e) {
            result = null;
        }
        // A null result covers both an empty body and unparsable JSON; it becomes a
        // ServerException with code -1 that carries the raw body.
        if (result == null) {
            throw serverException(action, definition, -1, "服务器返回无法识别", body);
        }
        if (!result.isSuccess()) {
            // Codes 401 to 403 get their own exceptions with only the server's message; unlike the
            // default branch, they carry no ErrorDefinition, action or body.
            switch (result.getErrorCode()) {
                case CODE_NEED_LOGIN:
                    throw new UserNeverLoginedException(result.getMessage());
                case CODE_GOLD_TOO_LITTLE:
                    throw new GoldCoinTooLittleException(result.getMessage());
                case CODE_WRONG_CODE:
                    throw new YZMErrorException(result.getMessage());
                default:
                    throw serverException(action, definition, result.getErrorCode(), result.getMessage(), body);
            }
        }
        return result;
    }

    /**
     * Wraps a failure with the caller's ErrorDefinition, the action and code as extras, and
     * "action -> body" as detail; for example, action "Login" and body "{}" give the detail "Login
     * -> {}".
     */
    private static ServerException serverException(String action, ErrorDefinition definition, int code, String message, String body) {
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("action", action);
        extras.put("errorCode", String.valueOf(code));
        return new ServerException(message, definition, extras, action + " -> " + body);
    }

    /** The device's id as stored; made (Android id, else a random one) and stored on first use. */
    private static String getDeviceId() {
        // Fallback order: the stored id first, then ANDROID_ID, then a random UUID. Whichever one
        // is chosen is saved, so every later call returns that same id.
        String id = ShareRefrenceUtil.getDeviceId();
        if (StringUtil.isEmpty(id)) {
            id = Settings.Secure.getString(SupperApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (StringUtil.isEmpty(id)) {
                id = UUID.randomUUID().toString();
            }
            ShareRefrenceUtil.saveDeviceId(id);
        }
        return id;
    }

    private static boolean isAbsolute(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    private static String trimSlash(String path) {
        // Removes at most one leading slash, so "//a" becomes "/a".
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
