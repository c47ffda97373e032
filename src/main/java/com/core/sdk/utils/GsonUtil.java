/*
 * Hands out one default Gson instance, created when the class loads, for all callers.
 */
package com.core.sdk.utils;

import com.google.gson.Gson;

public class GsonUtil {

    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
