// Stand-in for Firebase remote config. Values live in the app's
// SharedPreferences file "remote_config", falling back to the defaults loaded from an XML
// resource. There is no config server: a fetch fails and activating changes nothing.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import net.meldemex.app.vpn.AppContext;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "RemoteConfig";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    /** The one instance. */
    public static FirebaseRemoteConfig getInstance() {
        // Returns the instance with no Firebase app set up, where the real getInstance throws
        // IllegalStateException if none is initialized.
        return INSTANCE;
    }

    /** The value for key: the stored one, else the default, else "". */
    public String getString(String key) {
        String fallback;
        synchronized (defaults) {
            fallback = defaults.containsKey(key) ? defaults.get(key) : "";
        }
        return AppContext.getContext()
                .getSharedPreferences("remote_config", Context.MODE_PRIVATE)
                .getString(key, fallback);
    }

    /** Fetches new values; with no server the returned task has failed. */
    public Task<Void> fetch(long cacheSeconds) {
        return Tasks.forException(new Exception("no config server"));
    }

    /** Replaces the defaults with those in an XML resource: defaultsMap/entry/{key,value}. */
    public void setDefaults(int xmlResId) {
        Map<String, String> loaded = new HashMap<>();
        XmlResourceParser parser = AppContext.getContext().getResources().getXml(xmlResId);
        try {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    } else if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())
                        && key != null) {
                    loaded.put(key, value != null ? value : "");
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "could not read defaults", ex);
            return;
        } finally {
            parser.close();
        }
        synchronized (defaults) {
            defaults.clear();
            defaults.putAll(loaded);
        }
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        // Stored but never read, so developer mode changes nothing here, unlike Firebase, where it
        // lifts fetch throttling.
        this.settings = settings;
    }

    /** Activates fetched values; nothing is ever fetched, so nothing changes. */
    public boolean activateFetched() {
        return false;
    }
}
