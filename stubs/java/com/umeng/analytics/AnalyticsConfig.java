// Stand-in for the umeng analytics SDK's config: keeps the channel the app reports under.
package com.umeng.analytics;

public class AnalyticsConfig {

    private static volatile String channel = null;

    public static void setChannel(String channel) {
        AnalyticsConfig.channel = channel;
    }

    static String getChannel() {
        return channel;
    }
}
