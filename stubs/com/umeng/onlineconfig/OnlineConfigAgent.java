// Stand-in for the Umeng online config agent. Values live in the app's SharedPreferences file
// "online_config"; there is no config server, so an update finds nothing new.
package com.umeng.onlineconfig;

import android.content.Context;

public class OnlineConfigAgent {
    private static final OnlineConfigAgent INSTANCE = new OnlineConfigAgent();

    private OnlineConfigAgent() {
    }

    public static OnlineConfigAgent getInstance() {
        return INSTANCE;
    }

    /**
     * Empty here; the real agent fetches new parameters from Umeng's server.
     */
    public void updateOnlineConfig(Context context) {
    }

    /** The value stored under key, or "" when there is none. */
    public String getConfigParams(Context context, String key) {
        return context.getSharedPreferences("online_config", Context.MODE_PRIVATE).getString(key, "");
    }
}
