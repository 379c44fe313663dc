/*
 * Keeps the single Application object in a static field, so any class can reach the app context,
 * its files folder and the shared preferences file without being passed a context. onCreate sets
 * that field before it runs the startup loaders.
 */
package net.meldemex.app.vpn;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import net.meldemex.app.vpn.server.ApiEndpoints;
import net.meldemex.app.vpn.server.AppSession;
import net.meldemex.app.vpn.server.UserInfo;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.lib.analytics.AnalyticsHelper;

/**
 * The application: gives every class the app context, its data folder and its one preferences
 * file.
 */
public class AppContext extends Application {
    private static volatile AppContext instance;

    public static Context getContext() {
        return instance;
    }

    /**
     * The app's files folder, where every data file lives. (Context's own getDataDir is an
     * instance method, so this one cannot take that name.)
     */
    public static String getDataPath() {
        // Like getPreferences, this reads the instance that onCreate sets, so a call before then
        // throws a NullPointerException.
        return instance.getFilesDir().getAbsolutePath();
    }

    public static SharedPreferences getPreferences() {
        return instance.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is assigned first, so the static getters already work for the loaders below.
        instance = this;
        AnalyticsHelper.init(this);
        AnalyticsHelper.updateOnlineConfig();
        ApiEndpoints.loadConfig(this);
        AppSession.userInfo = UserInfo.load();
        AppSession.usageCounts = VpnUtils.loadUsages();
    }
}
