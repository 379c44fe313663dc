package net.meldemex.app.vpn;

import android.content.Context;

import net.meldemex.app.vpn.server.ApiEndpoints;

/**
 * Points the app's API at a closed local port, so that nothing reaches the hosts written in
 * ApiEndpoints, for tests that need no API stand-in.
 */
public class Offline {
    public static void pointApi(Context app) {
        app.getSharedPreferences("online_config", Context.MODE_PRIVATE).edit()
                .putString("api_server_v3", "{\"default\": \"http://127.0.0.1:9\", \"stat\": \"http://127.0.0.1:9\"}").commit();
        ApiEndpoints.loadConfig(app);
    }
}
