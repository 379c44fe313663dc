/*
 * Registers the device with the activation endpoint on a background thread when there is no
 * session user info or its expiry time is only local. The device info, plus the stored
 * "vip_account" value when present, is posted as JSON. The parsed UserInfo replaces the shared
 * session value, is saved, and a package-scoped broadcast announces completion. A static flag
 * keeps a second activation from starting while one runs, and analytics events record success or
 * failure with the elapsed time and network country.
 */
package net.meldemex.app.vpn.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.server.ApiEndpoints;
import net.meldemex.app.vpn.server.AppSession;
import net.meldemex.app.vpn.server.UserInfo;
import net.meldemex.lib.analytics.AnalyticsHelper;
import net.meldemex.lib.io.DeviceUtils;
import net.meldemex.lib.io.HttpsClient;

import org.json.JSONObject;

public class ActivateThread extends Thread {
    /**
     * Shared by every instance: set under the class lock in start and cleared once activateDevice
     * returns.
     */
    private static volatile boolean activating = false;

    public static void activate() {
        // This unlocked read only avoids creating a thread needlessly; start repeats the check
        // under the lock, so two callers passing here still yield one running activation.
        if ((AppSession.userInfo == null || AppSession.userInfo.expiredTimeIsLocal) && !activating) {
            ActivateThread t = new ActivateThread();
            t.start();
        }
    }

    // Only one activation runs at a time.
    @Override
    public void start() {
        synchronized (ActivateThread.class) {
            if(activating)
                return;

            activating = true;
        }
        super.start();
    }

    @Override
    public void run() {
        activateDevice();
        // activateDevice catches every Throwable from the request inside its own try, so a failed
        // activation still clears the flag and a later activate call can retry.
        activating = false;
    }

    /**
     * Receivers must register for this exact string, the package name followed by
     * ".ActivateFinish".
     */
    public static String getActivateAction(){
        return AppContext.getContext().getPackageName() + ".ActivateFinish";
    }

    private void activateDevice(){
        Context context = AppContext.getContext();
        String cc = DeviceUtils.getNetworkCountryIso2(context);
        long startTime = System.currentTimeMillis();
        try {
            JSONObject args = DeviceUtils.getDeviceInfo(context);
            SharedPreferences appPrefs = AppContext.getPreferences();
            String googleAccount = appPrefs.getString("vip_account", null);
            if (googleAccount != null)
                args.put("google_account", googleAccount);

            HttpsClient httpsClient = HttpsClient.create(30000, 3, "UTF-8");
            String url = ApiEndpoints.getUrl(ApiEndpoints.Endpoint.USER_ACTIVATE);
            JSONObject result = new JSONObject(httpsClient.postJson(url, args));
            // The session value is replaced before the broadcast is sent, so receivers of the
            // finish action read the new user info.
            AppSession.userInfo = UserInfo.fromJson(result);
            UserInfo.save(AppSession.userInfo);
            Intent intent = new Intent(getActivateAction());
            context.sendBroadcast(intent);
            long usedTime = System.currentTimeMillis() - startTime;
            AnalyticsHelper.onEventWithValue(context, "stat_3_0_0_dev_activate_ok", "country", cc, usedTime);
        } catch (Throwable t) {
            // Any failure before the assignment above, including a network or JSON parsing error,
            // leaves AppSession.userInfo as it was and only reports an error event.
            long usedTime = System.currentTimeMillis() - startTime;
            AnalyticsHelper.onEventWithValue(context, "stat_3_0_0_dev_activate_err", "country", cc, usedTime);
        }
    }
}
