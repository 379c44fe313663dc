/*
 * Resolves request URLs for the VPN backend. Client endpoints are built on the active API host,
 * and statistics endpoints on a separate stats host. loadConfig can replace these hosts from an
 * online JSON config. Because the hosts are static fields shared by every caller, loadConfig has
 * to run before getUrl for the new hosts to be used.
 */
package net.meldemex.app.vpn.server;

import android.content.Context;
import android.text.TextUtils;

import net.meldemex.lib.analytics.AnalyticsHelper;

import org.json.JSONObject;

public class ApiEndpoints {
    public enum Endpoint {
        USER_ACTIVATE,
        USER_GET_ACCOUNT,
        USER_GET_INFO,
        USER_SET_INFO,
        USER_GET_SERVERS,
        USER_PURCHASE,
        USER_FEEDBACK,
        USER_REPLY,
        STAT_LAUNCH,
        STAT_PING,
        STAT_USER,
    }

    /**
     * Makes getApiUrl return backupApiUrl instead of apiUrl; loadConfig sets it back to false
     * whenever a non-empty config arrives.
     */
    private static boolean useBackup = false;

    private static String apiUrl = "https://u.vpn-api.example";
    private static String backupApiUrl = "https://z.vpn-api.example";
    private static String fallbackUrl = "http://203.0.113.93:81";
    private static String statUrl = "https://stat.vpn-api.example";

    public static String getApiUrl() {
        return useBackup ? backupApiUrl : apiUrl;
    }

    /**
     * Client endpoints append their path to getApiUrl(), while the STAT_* cases drop that value
     * and start from getStatUrl(). A null endpoint throws NullPointerException at the switch.
     */
    public static String getUrl(Endpoint ep) {
        String url = getApiUrl();
        switch (ep) {
            case USER_ACTIVATE:
                url += "/client/activate";
                break;
            case USER_GET_ACCOUNT:
                url += "/client/get_account";
                break;
            case USER_GET_INFO:
                url += "/client/get_info";
                break;
            case USER_SET_INFO:
                url += "/client/set_info";
                break;
            case USER_GET_SERVERS:
                url += "/client/get_servers?data=%7B%22min%22%3A2015010100%2C%22max%22%3A2017020100%7D";
                break;
            case USER_PURCHASE:
                url += "/client/purchase";
                break;
            case USER_FEEDBACK:
                url += "/client/feedback";
                break;
            case USER_REPLY:
                url += "/client/reply";
                break;
            case STAT_LAUNCH:
                url = getStatUrl() + "/stat/user_launch";
                break;
            case STAT_PING:
                url = getStatUrl() + "/stat/server_ping";
                break;
            case STAT_USER:
                url = getStatUrl() + "/stat/user_usage";
                break;
        }
        return url;
    }

    public static void loadConfig(Context context) {
        String config = AnalyticsHelper.getOnlineConfig("api_server_v3");
        // An empty or missing config leaves every host and the backup flag as they were.
        if (! TextUtils.isEmpty(config)) {
            useBackup = false;
            try {
                JSONObject json = new JSONObject(config);
                if (json.has("default")) {
                    apiUrl = json.getString("default");
                }
                if (json.has("backup")) {
                    backupApiUrl = json.getString("backup");
                }
                if (json.has("stat")) {
                    statUrl = json.getString("stat");
                }
                // A country-specific entry overrides the default API host
                String cc = VpnUtils.getCountryCode(context);
                // The country lookup runs after "default", so for a code such as "DE", a config of
                // {"default": A, "DE": B} leaves apiUrl as B.
                if (json.has(cc)) {
                    apiUrl = json.getString(cc);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static String getStatUrl() {
        return statUrl;
    }
}
