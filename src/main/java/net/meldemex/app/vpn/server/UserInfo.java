/*
 * Holds a device account's credentials, remaining quota and expiry, converts it to and from JSON,
 * and persists it in user_info.dat under the app data path through SecureJsonStore. The static
 * getters read the session copy in AppSession.userInfo. When there is no session user, they fall
 * back to device id 0 and to "demo" for both the name and the password.
 */
package net.meldemex.app.vpn.server;

import java.io.File;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.lib.io.SecureJsonStore;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    public long deviceId;
    public String loginName;
    public String loginPassword;
    public String deviceCountry;
    public long remainBytes;
    public long remainSeconds;
    public long expiredTime;

    public boolean expiredTimeIsLocal = true;

    public static long getDeviceId() {
        return AppSession.userInfo == null ? 0 : AppSession.userInfo.deviceId;
    }

    public static String getLoginPassword() {
        return AppSession.userInfo == null ? "demo" : AppSession.userInfo.loginPassword;
    }

    public static String getLoginName() {
        return (AppSession.userInfo == null) ? "demo" : AppSession.userInfo.loginName;
    }

    /**
     * Every key except the expiry keys is required; a missing one throws JSONException.
     */
    public static UserInfo fromJson(JSONObject json) throws JSONException {
        UserInfo userInfo = new UserInfo();
        userInfo.deviceId = json.getLong("device_id");
        userInfo.loginName = json.getString("login_name");
        userInfo.loginPassword = json.getString("login_pwd");
        userInfo.deviceCountry = json.getString("device_country");
        userInfo.remainBytes = json.getLong("remain_bytes");
        userInfo.remainSeconds = json.getLong("remain_seconds");
        // A stored local expiry is taken as is. Otherwise, the server's "expired_time" is
        // converted by VpnUtils.toDeadline, and the flag marks the value as not local.
        if (json.has("expired_time_local")) {
            userInfo.expiredTime = json.getLong("expired_time_local");
            userInfo.expiredTimeIsLocal = true;
        } else {
            userInfo.expiredTime = VpnUtils.toDeadline(json.getLong("expired_time"));
            userInfo.expiredTimeIsLocal = false;
        }
        return userInfo;
    }

    public static void save(UserInfo userInfo) {
        try {
            JSONObject json = new JSONObject();
            json.put("device_id", userInfo.deviceId);
            json.put("login_name", userInfo.loginName);
            json.put("login_pwd", userInfo.loginPassword);
            json.put("device_country", userInfo.deviceCountry);
            json.put("remain_bytes", userInfo.remainBytes);
            json.put("remain_seconds", userInfo.remainSeconds);
            // Expiry is always written as "expired_time_local", so a record that is saved and
            // reloaded is flagged local and is not passed through toDeadline a second time.
            json.put("expired_time_local", userInfo.expiredTime);
            SecureJsonStore.saveJsonSafe(AppContext.getDataPath() + File.separator + "user_info.dat", json);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is absent, empty or fails to parse; errors are only logged.
     */
    public static UserInfo load() {
        UserInfo userInfo = null;
        try {
            JSONObject json = SecureJsonStore.loadJson(
                    AppContext.getDataPath() + File.separator + "user_info.dat");
            if (json != null && json.length() > 0) {
                userInfo = fromJson(json);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return userInfo;
    }
}
