// Stand-in for the Umeng analytics agent: writes each event to the log, sends nothing.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String event) {
        Log.i(TAG, event);
    }

    public static void onEvent(Context context, String event, String label) {
        Log.i(TAG, event + " " + label);
    }

    public static void onEvent(Context context, String event, Map<String, String> data) {
        Log.i(TAG, event + " " + data);
    }

    public static void onEventValue(Context context, String event, Map<String, String> data, int value) {
        Log.i(TAG, event + " " + data + " value=" + value);
    }

    /**
     * Only logged here; Umeng instead times the page between onResume and onPause.
     */
    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getName());
    }
}
