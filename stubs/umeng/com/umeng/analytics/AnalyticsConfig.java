/*
 * Stand-in for the Umeng analytics SDK's AnalyticsConfig: the served releases of the SDK lack
 * setChannel(String). It only keeps the channel; nothing is sent anywhere.
 */
package com.umeng.analytics;

public class AnalyticsConfig {

    private static String channel;

    public static void setChannel(String _channel) {
        channel = _channel;
    }
}
