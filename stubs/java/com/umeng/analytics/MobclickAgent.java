// Stand-in for the umeng analytics SDK and its online config: logs the app's events, reads online params from stubdata.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    private static final String CONFIG_FILE = "/stubdata/online_config.properties";

    private static Properties configParams = null;

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "event " + eventId + " channel=" + AnalyticsConfig.getChannel());
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> data, int value) {
        Log.d(TAG, "event " + eventId + " " + data + " value=" + value + " channel=" + AnalyticsConfig.getChannel());
    }

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    /**
     * Fetches the online params again; here they come from the data file shipped with the stand-in.
     */
    public static synchronized void updateOnlineConfig(Context context) {
        Properties p = new Properties();
        InputStream in = MobclickAgent.class.getResourceAsStream(CONFIG_FILE);
        if (in != null) {
            try {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.e(TAG, "cannot read " + CONFIG_FILE, e);
            } finally {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        } else {
            Log.e(TAG, CONFIG_FILE + " not on the class path");
        }
        configParams = p;
    }

    /**
     * The online param's value, or "" when the key is not configured.
     */
    public static synchronized String getConfigParams(Context context, String key) {
        if (configParams == null) {
            updateOnlineConfig(context);
        }
        return configParams.getProperty(key, "");
    }
}
