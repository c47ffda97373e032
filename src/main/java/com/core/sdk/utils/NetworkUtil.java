/*
 * Answers whether the device is online and over which network type. Every check first asks
 * getActiveNetwork for the active network, and returns false when the context, the connectivity
 * service or that network is missing, or when the network is not connected.
 */
package com.core.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service also yields null, so callers need only the one null
        // check.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** True when some network is connected. */
    public static boolean isAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /** True when the connected network is wifi. */
    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the connected network is the mobile (2G/3G) one. */
    public static boolean isGPRS(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
