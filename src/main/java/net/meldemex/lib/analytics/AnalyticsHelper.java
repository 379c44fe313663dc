/*
 * Sends each analytics event to Umeng, Flurry and Firebase Analytics, and wraps Firebase Remote
 * Config and Umeng online config behind static calls. init must run first, because it stores the
 * application context and creates the Firebase instances that every other method reads. Calling
 * those methods earlier throws a NullPointerException, which getRemoteJson alone catches and turns
 * into null. Flurry is only logged to after initFlurry has stored a non-empty key. Event names
 * sent to Firebase pass through stripStatPrefix, while Umeng and Flurry receive them unchanged.
 */
package net.meldemex.lib.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.Pinkamena;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Unified access to various analytics API.
 */
public class AnalyticsHelper {

    /**
     * Empty until initFlurry stores a key; the Flurry log methods test it and skip Flurry while it
     * is null or empty.
     */
    private static volatile String flurryKey;
    /**
     * Set by init and read by initFlurry and the online config calls, so init must come before
     * them.
     */
    private static volatile Context appContext;
    private static FirebaseAnalytics firebaseAnalytics;
    private static FirebaseRemoteConfig remoteConfig;

    /**
     * Parses the Remote Config string stored under path as a JSON object. Any failure, such as a
     * missing or non-JSON value or a call before init, is printed and yields null, so callers must
     * check for null.
     */
    public static JSONObject getRemoteJson(String path){
        try {
            return new JSONObject(remoteConfig.getString(path));
        } catch (Throwable throwable){
            throwable.printStackTrace();
            return null;
        }
    }

    /**
     * Starts an asynchronous fetch that may reuse values cached for up to 7200 seconds (two
     * hours). Only a successful fetch is activated, so getRemoteJson keeps returning the previous
     * values until the task completes, and a failed fetch changes nothing.
     */
    public static void fetchRemoteConfig(){
        remoteConfig.fetch(7200L).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()){
                    remoteConfig.activateFetched();
                }
            }
        });
    }

    /**
     * Sets the in-app defaults that Remote Config returns for keys that the fetched values lack.
     */
    public static void setDefaultsResource(int resId){
        remoteConfig.setDefaults(resId);
    }

    public static void onActivityCreate(Activity activity) {
        Pinkamena.DianePie();
    }


    /**
     * Every other method relies on the fields set here, and each call replaces the stored context
     * and Firebase instances.
     */
    public static void init(Context context) {
        appContext = context;

        firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
    }

    /**
     * Sends the bare event to all three services. Flurry logs it without parameters because param
     * is null, and Firebase receives a bundle whose "params" entry is null.
     */
    public static void onEvent(Context context, String event) {
        MobclickAgent.onEvent(context, event);
        logFlurryEvent(event, null);
        logFirebaseEvent(event, null);
    }

    /**
     * Umeng takes param directly, and Flurry receives it as the value of "param", or as a bare
     * event if it is empty. Firebase receives it as the value of "params".
     */
    public static void onEventWithParam(Context context, String event, String param) {
        MobclickAgent.onEvent(context, event, param);
        logFlurryEvent(event, param);
        logFirebaseEvent(event, param);

    }

    /**
     * @param context
     * @param event   event name to report
     * @param key     parameter key
     * @param value   parameter value
     * @param summ    numeric value reported with the event
     */
    public static void onEventWithValue(Context context, String event, String key, String value, long summ) {
        // A fresh map keeps the "value" entry that onEventValue adds away from any caller data.
        // For example, key "level", value "3" and summ 50 reach Flurry and Firebase as {level=3,
        // value=50}.
        Map<String, String> data = new HashMap<>();
        data.put(key, value);
        onEventValue(context, event, data, summ);
    }

    /**
     * Reports an event with key/value data.
     */
    public static void onEventWithParams(Context context, String event, Map<String, String> data) {
        MobclickAgent.onEvent(context, event, data);
        logFlurryEventParams(event, data);
        logFirebaseEventParams(event, data);
    }

    /**
     * Reports an event with key/value data and a numeric value,
     * which is also added to the data as "value".
     */
    public static void onEventValue(Context context, String event, Map<String, String> data, long value) {
        // Umeng is called before "value" is put, so only Flurry and Firebase see that entry. The
        // cast to int keeps only the low 32 bits of value. The put then modifies the caller's map
        // and overwrites any existing "value" key.
        MobclickAgent.onEventValue(context, event, data, (int) value);
        data.put("value", String.valueOf(value));
        logFlurryEventParams(event, data);
        logFirebaseEventParams(event, data);
    }

    private static void logFlurryEvent(String event, String param) {
        // Skips Flurry entirely until initFlurry has stored a non-empty key.
        if (!TextUtils.isEmpty(flurryKey)) {
            if (TextUtils.isEmpty(param)) {
                FlurryAgent.logEvent(event);
            } else {
                Map<String, String> data = new HashMap<String, String>();
                data.put("param", param);
                FlurryAgent.logEvent(event, data);
            }
        }
    }

    private static void logFlurryEventParams(String event, Map<String, String> data) {
        if (!TextUtils.isEmpty(flurryKey)) {
            FlurryAgent.logEvent(event, data);
        }
    }

    /**
     * Asks Umeng to refresh online parameters for the context stored by init; getOnlineConfig then
     * reads them by key.
     */
    public  static void updateOnlineConfig() {
        OnlineConfigAgent.getInstance().updateOnlineConfig(appContext);
    }

    public static String getOnlineConfig(String key) {
        return OnlineConfigAgent.getInstance().getConfigParams(appContext, key);
    }


    public static void onActivityDestroy(Activity activity) {
        Pinkamena.DianePie();
    }

    public static void onResume(Activity activity) {
        MobclickAgent.onResume(activity);
    }

    public static void onPause(Activity activity) {
        MobclickAgent.onPause(activity);
    }

    /**
     * Requires init first, since FlurryAgent.init uses the stored application context. Storing the
     * key turns on the Flurry branches of the event methods.
     */
    public static void initFlurry(String key) {
        flurryKey = key;
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(appContext, key);
    }


    /**
     * Send a text param as an event to Firebase
     *
     * @param event
     * @param param
     */
    private static void logFirebaseEvent(String event, String param) {

        // Firebase gets the single text param under the key "params", while Flurry uses "param".
        Bundle bundle = new Bundle();
        bundle.putString("params", param);
        firebaseAnalytics.logEvent(stripStatPrefix(event), bundle);
    }


    /**
     * Send key/value params as an event to Firebase
     *
     * @param event
     * @param params
     */
    private static void logFirebaseEventParams(String event, Map<String, String> params) {

        // Each map entry becomes a string bundle extra under the same key, so iteration order does
        // not matter.
        Bundle bundle = new Bundle();
        for (String key : params.keySet()) {
            bundle.putString(key, params.get(key));
        }
        firebaseAnalytics.logEvent(stripStatPrefix(event), bundle);
    }


    /**
     * Drops the first four '_'-separated segments of event names
     * starting with "stat_" that have at least five segments.
     *
     * @param event
     * @return
     */
    private static String stripStatPrefix(String event) {
        // Example: "stat_a_b_c_click_btn" splits into six segments and becomes "click_btn".
        // "stat_a_b_c" has only four segments and is returned as is, and so is "stat_a_b_c_",
        // because split drops trailing empty strings. Names not starting with "stat_" are never
        // changed.
        if (event.startsWith("stat_")) {
            String[] segments = event.split("_");

            if (segments.length >= 5) {
                event = TextUtils.join("_", Arrays.copyOfRange(segments, 4, segments.length));
            }
        }
        return event;
    }

}
