/*
 * Stand-in for the Umeng analytics SDK's AnalyticsConfig: the served releases of the SDK lack
 * setChannel(String). The channel is accepted and dropped; nothing is sent anywhere.
 */
package com.umeng.analytics;

public class AnalyticsConfig {

    public static void setChannel(String channel) {
    }
}
