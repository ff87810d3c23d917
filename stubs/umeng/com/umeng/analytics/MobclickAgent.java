/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent: the page and event calls the app makes
 * are accepted and dropped; no analytics service is reached.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onKillProcess(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }
}
