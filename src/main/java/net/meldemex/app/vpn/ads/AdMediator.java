/*
 * Combines several ad units into one AdUnit, with separate ordered lists for when the VPN is
 * connected and when it is disconnected. The list is picked on each call from
 * OpenVpnService.isConnected. The constructor fills the lists from the remote config and falls
 * back to one AdMob unit for any list left empty. load posts a ChainLoader to the main looper,
 * which loads units one by one 20 seconds apart and stops once an earlier unit is loaded. show
 * displays the first loaded unit and records the timing that AdManager.canShowAd reads.
 */
package net.meldemex.app.vpn.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.lib.analytics.AnalyticsHelper;
import net.meldemex.lib.openvpn.OpenVpnService;
import net.meldemex.lib.io.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdMediator extends AdManager.AdUnit {
    /**
     * Both lists are in priority order. The same unit object may appear in both when it comes from
     * getOrCreateAd.
     */
    private List<AdManager.AdUnit> connectedAds;
    private List<AdManager.AdUnit> disconnectedAds;
    private Activity activity;
    /**
     * Set true by each ChainLoader constructor and cleared when a chain step returns false, so
     * load never starts a second chain while one runs.
     */
    private boolean loading;
    /**
     * Holds the units made by getOrCreateAd, one per upper-cased network name. Listener and
     * lifecycle calls go to the units in this map.
     */
    private Map<String, AdManager.AdUnit> adsByNetwork;

    public AdMediator(Activity activity, JSONObject params) {
        this.activity = activity;
        connectedAds = new ArrayList<>();
        disconnectedAds = new ArrayList<>();
        adsByNetwork = new HashMap<>();
        if (params != null)
            parseConfig(params);
        // fall back to AdMob when nothing is configured
        if (connectedAds.size() == 0)
            connectedAds.add(getOrCreateAd(AdNetwork.ADMOB.toString()));
        if (disconnectedAds.size() == 0)
            disconnectedAds.add(getOrCreateAd(AdNetwork.ADMOB.toString()));
    }

    /**
     * Upper-cases with Locale.US so that "admob" and "ADMOB" share one unit. A name listed twice
     * adds the same object twice.
     */
    private AdManager.AdUnit getOrCreateAd(String name) {
        name = name.toUpperCase(Locale.US);
        if (!adsByNetwork.containsKey(name)) {
            adsByNetwork.put(name, createAd(name));
        }
        return adsByNetwork.get(name);
    }


    /**
     * Returns the network list for the current country, or the default one.
     */
    private JSONArray getAdIds(JSONObject config) {
        // The country code must match a key exactly. If neither that key nor "default" exists, the
        // result is null, and parseConfig then throws and catches.
        String country = VpnUtils.getCountryCode(activity);
        if (config.has(country)) {
            return config.optJSONArray(country);
        } else
            return config.optJSONArray("default");
    }

    /**
     * An unknown name, such as "UNITY", fails valueOf, is logged and becomes an AdMobAd.
     * getOrCreateAd still stores it under "UNITY", apart from the "ADMOB" unit.
     */
    private AdManager.AdUnit createAd(String network) {
        AdNetwork type = AdNetwork.ADMOB;
        try {
            type = AdNetwork.valueOf(network.toUpperCase(Locale.US));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        AdManager.AdUnit ad;
        switch (type) {
            case FACEBOOK:
                ad = new FacebookAd(activity);
                break;
            case ADMOB:
                ad = new AdMobAd(activity);
                break;
            default:
                ad = new AdMobAd(activity);
        }
        return ad;
    }

    /**
     * A mediation block sets explicit AdMob ids per VPN state. Only when both lists got one does
     * parsing stop there; otherwise the network lists below are appended after it.
     */
    private void parseConfig(JSONObject params) {
        try {
            JSONObject config = params.getJSONObject("config");
            JSONObject mediation = config.optJSONObject("mediation");
            if (mediation != null && mediation.length() > 0) {
                JSONObject connected = mediation.optJSONObject("connected");
                if (connected != null && connected.has("admob")) {
                    connectedAds.add(new AdMobAd(activity, connected
                            .getString("admob")));
                }
                JSONObject disconnected = mediation
                        .optJSONObject("disconnected");
                if (disconnected != null && disconnected.has("admob")) {
                    disconnectedAds.add(new AdMobAd(activity, disconnected
                            .getString("admob")));
                }

                if (connectedAds.size() > 0 && disconnectedAds.size() > 0)
                    return;
            }

            // Picks the "wifi" or "mobile" branch from the connection at construction time. It is
            // not checked again later.
            String tag = DeviceUtils.isWifiConnected(activity) ? "wifi" : "mobile";
            // getJSONObject throws on a missing key. The catch below keeps whatever was added so
            // far, and the constructor then fills any list that is still empty.
            JSONObject conf = config.getJSONObject(tag);
            JSONArray conJson = getAdIds(conf.getJSONObject("connected"));
            JSONArray disJson = getAdIds(conf.getJSONObject("disconnected"));
            // JSON array order becomes priority order for show and for ChainLoader.
            for (int i = 0; i < conJson.length(); i++) {
                String network = conJson.getString(i);
                connectedAds.add(getOrCreateAd(network));
            }
            for (int i = 0; i < disJson.length(); i++) {
                String network = disJson.getString(i);
                disconnectedAds.add(getOrCreateAd(network));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private List<AdManager.AdUnit> getActiveAds() {
        // Checked on every call, so the lists switch as soon as the VPN state changes.
        return OpenVpnService.isConnected() ? connectedAds : disconnectedAds;
    }

    @Override
    public void load() {
        // Posted to the main looper, so unit loads run on the main thread. Skipped while a chain
        // runs or an active unit already holds an ad.
        if (!loading && !isLoaded())
            new Handler(Looper.getMainLooper()).post(new ChainLoader(0));
    }

    @Override
    public void onActivityCreated(Activity activity) {
        for (AdManager.AdUnit ad : adsByNetwork.values())
            ad.onActivityCreated(activity);
    }

    @Override
    public void setListener(AdManager.AdEventListener listener) {
        for (AdManager.AdUnit ad : adsByNetwork.values())
            ad.setListener(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (AdManager.AdUnit ad : adsByNetwork.values())
            ad.onActivityStarted(activity);
    }

    @Override
    public boolean show() {
        // The first loaded unit in list order wins. A successful show records last_ad_time and
        // last_ad_action and advances the delay offset, and all feed AdManager.canShowAd. If one
        // unit throws, it is logged and the next unit is tried.
        List<AdManager.AdUnit> ads = getActiveAds();
        for (AdManager.AdUnit ad : ads) {
            if (ad.isLoaded()) {
                try {
                    if (ad.show()) {
                        // Runs before last_ad_time is written; the delay window is keyed only by
                        // last_ad_auto_delay.
                        AdManager.advanceAutoDelay();
                        AppContext.getPreferences()
                                .edit()
                                .putLong("last_ad_time",
                                        System.currentTimeMillis())
                                .putString("last_ad_action", "show").apply();
                        return true;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    AnalyticsHelper.onEventWithParam(activity, "stat_2_3_8_ad_show_error", ad.getNetworkName());
                }
            }
        }
        return false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (AdManager.AdUnit ad : adsByNetwork.values())
            ad.onActivityResumed(activity);
    }

    @Override
    public boolean isLoaded() {
        // True if any unit in the active list reports loaded, so this follows the VPN state too.
        List<AdManager.AdUnit> ads = getActiveAds();
        for (AdManager.AdUnit ad : ads) {
            if (ad.isLoaded())
                return true;
        }
        return false;
    }

    @Override
    public String getNetworkName() {
        return "AdList";
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (AdManager.AdUnit ad : adsByNetwork.values())
            ad.onActivityPaused(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (AdManager.AdUnit ad : adsByNetwork.values())
            ad.onActivityDestroyed(activity);
    }

    /**
     * Config network names are matched against these constants after upper-casing.
     */
    private enum AdNetwork {
        ADMOB, FACEBOOK
    }

    // Loads the active ads one after another, 20 seconds apart
    private class ChainLoader implements Runnable {
        private int index;
        /**
         * Each step takes its own list from getActiveAds. If the VPN state changes mid-chain, the
         * next step carries on with the other list at the same index.
         */
        private List<AdManager.AdUnit> ads;

        public ChainLoader(int index) {
            this.index = index;
            ads = getActiveAds();
            loading = true;
        }

        /**
         * Example with two units: the step at 0 s loads unit 0; at 20 s, if unit 0 is still empty,
         * it is retried and unit 1 is loaded; at 40 s, unit 0 or 1 being loaded ends the chain.
         * Otherwise they are retried, and the index-2 step scheduled for 60 s ends it.
         */
        private boolean loadAds() {
            // Returning false ends the chain, and run clears loading.
            if (ads == null || index >= ads.size())
                return false;

            if (this.index > 0) {
                //stop loading if an earlier ad is already loaded
                for (int i = 0; i < this.index; i++) {
                    AdManager.AdUnit ad = ads.get(i);
                    if (ad.isLoaded())
                        return false;
                    loadIfDue(ad);
                }
            }

            AdManager.AdUnit ad = ads.get(this.index);
            if (!ad.isLoaded()) {
                loadIfDue(ad);
            }
            // The next step is posted even if this unit is already loaded. Only a loaded earlier
            // unit stops the chain.
            ChainLoader next = new ChainLoader(this.index + 1);
            new Handler(Looper.getMainLooper()).postDelayed(next, 20 * 1000);
            return true;
        }

        /**
         * The preference key uses the network name, so every AdMob unit shares one timestamp. With
         * adLoadInterval 120, each network is loaded at most once per 120 s across chain steps, on
         * top of the unit's own throttle.
         */
        private boolean loadIfDue(AdManager.AdUnit ad) {
            String key = "last_load_interstitial_ad_time_"
                    + ad.getNetworkName();
            long lastAdLoadTime = AppContext.getPreferences().getLong(key, 0);
            if (System.currentTimeMillis() - lastAdLoadTime > AdManager.adLoadInterval * 1000) {
                try {
                    ad.load();
                    AppContext.getPreferences().edit()
                            .putLong(key, System.currentTimeMillis()).commit();
                    return true;
                } catch (Throwable e) {
                    e.printStackTrace();
                    AnalyticsHelper.onEventWithParam(activity, "stat_1_0_0_ad_load_error", ad.getNetworkName());
                }
            }
            return false;
        }

        @Override
        public void run() {
            // Storing the result lets load start a new chain once this one ends.
            loading = loadAds();
        }
    }
}
