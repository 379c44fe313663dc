/*
 * Coordinates the app's interstitial ads. It decides when an ad may be shown, builds per-scene ad
 * lists from remote JSON config, and hands out a lazily created mediator that spreads ads across
 * several networks. Timing state lives in shared preferences (last_ad_time, last_ad_action,
 * last_ad_auto_delay) and in the static delayOffset. AdMediator.show updates that state after each
 * successful show, and canShowAd reads it. Scene calls (tryShowAd, preloadAd) go through
 * loadAdUnits first, which returns false while a valid license exists. Units report back through
 * AdEventListener, and EmptyAdListener lets callers override only the callbacks they need.
 */
package net.meldemex.app.vpn.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.lib.analytics.AnalyticsHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {
    /**
     * Set only by initMediator, which runs only while this is null, so once created it is kept for
     * the life of the process.
     */
    private static AdUnit mediator;
    /**
     * Maps a scene name to its units in priority order. Only non-empty lists are stored, and the
     * map stays null until a remote config has been parsed all the way through.
     */
    private static Map<String, List<AdUnit>> adsByScene;

    /**
     * All four values are in seconds, and the defaults hold until initMediator reads ad_params_v6.
     * adLoadInterval spaces out loads per network in AdMediator's chain loader. adShowInterval or
     * adClickInterval gates canShowAd, depending on the last recorded action. adDelayTime is how
     * far allowImmediateAd backdates the last ad time.
     */
    public static int adLoadInterval = 120;
    public static int adShowInterval = 600;
    public static int adClickInterval = 900;
    public static int adDelayTime = 120;
    /**
     * Overwritten on every config rebuild. While it is true, loadAdUnits builds no scene lists.
     */
    public static boolean backgroundLoadAds = true;

    /**
     * Seconds subtracted from the elapsed time in canShowAd, so a larger offset means a longer
     * wait. It is held only in memory, so it restarts at 0 with the process.
     */
    private static int delayOffset = 0;

    /**
     * The activity is used only on the first call, which creates the mediator. Later calls ignore
     * it.
     */
    public static AdUnit getMediator(Activity activity) {
        if (mediator == null)
            initMediator(activity);
        return mediator;
    }

    /**
     * Compares elapsed seconds, minus delayOffset, with the interval for the last action; a
     * missing action counts as "show". Example: last action "show", 700 s elapsed, offset 120,
     * gives 580 < 600, so false. With no stored time, the elapsed value is huge and the result is
     * true unless a license is valid.
     */
    public static boolean canShowAd() {
        SharedPreferences pref = AppContext.getPreferences();
        String lastAction = pref.getString("last_ad_action", "show");
        long lastInterstitialAd = pref.getLong("last_ad_time", 0);
        long delta = (System.currentTimeMillis() - lastInterstitialAd)
                / 1000 - delayOffset;
        int interval = lastAction.equalsIgnoreCase("show") ? adShowInterval
                : adClickInterval;
        return delta >= interval && !VpnUtils.isLicenseValid();
    }

    private static boolean loadAdUnits(Context context) {
        if (!VpnUtils.isLicenseValid()) {
            long currentTime = System.currentTimeMillis();
            long lastInit = AppContext.getPreferences().getLong("last_init_ads", 0);
            // Rebuilds when there is no usable map or the last build is more than 57,600,000 ms
            // (16 hours) old.
            if (adsByScene == null || adsByScene.size() == 0
                    || currentTime - lastInit > 16 * 60 * 60 * 1000) {
                JSONObject config = AnalyticsHelper.getRemoteJson("ad");
                // A null remote config leaves any earlier map in place but reports false for this
                // call.
                if (config == null) {
                    return false;
                }
                Map<String, AdUnit> units = new HashMap<>();
                Map<String, List<AdUnit>> scenes = new HashMap<>();
                JSONObject sceneConfig = config.optJSONObject("scenes");
                JSONObject idConfig = config.optJSONObject("ids");
                JSONObject settings = config.optJSONObject("settings");
                // A missing settings object counts as background_load_ad = false.
                backgroundLoadAds = settings != null
                        && settings.optBoolean("background_load_ad", false);
                // Returns false without touching adsByScene, so a map from an earlier build is
                // kept but not reported this time.
                if (backgroundLoadAds || sceneConfig == null
                        || sceneConfig.length() == 0 || idConfig == null
                        || idConfig.length() == 0) {
                    return false;
                }

                try {
                    JSONArray names = idConfig.names();
                    // Units are keyed by their config name. Types other than admob_full and
                    // fb_full are skipped, and an entry that is not an object throws here and is
                    // caught below.
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.optString(i);
                        JSONObject adObject = idConfig.optJSONObject(name);
                        String type = adObject.optString("type");
                        String id = adObject.optString("id");
                        if (type != null && id != null) {
                            if (type.equalsIgnoreCase("admob_full")) {
                                units.put(name, new AdMobAd(context, id));
                            } else if (type.equalsIgnoreCase("fb_full")) {
                                units.put(name, new FacebookAd(context, id));
                            }
                        }
                    }

                    names = sceneConfig.names();
                    // Each scene lists unit names. Unknown names are dropped, the same unit object
                    // may appear in several scenes, and a scene with no resolvable unit is left
                    // out.
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.optString(i);
                        JSONArray arr = sceneConfig.optJSONArray(name);
                        List<AdUnit> sceneAds = new ArrayList<>();
                        for (int j = 0; j < arr.length(); j++) {
                            AdUnit unit = units.get(arr.optString(j));
                            if (unit != null)
                                sceneAds.add(unit);
                        }
                        if (sceneAds.size() > 0)
                            scenes.put(name, sceneAds);
                    }

                    // The timestamp and the map are written only after both loops finish, so after
                    // a parse error the old map stays and the next call tries again.
                    AppContext.getPreferences().edit().putLong("last_init_ads", currentTime)
                            .apply();
                    adsByScene = scenes;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // True when a usable map exists, whether it is newly built or an earlier one.
            return adsByScene != null && adsByScene.size() > 0;
        }
        return false;
    }

    /**
     * Walks the scene's units in order and stops at the first loaded unit that agrees to show.
     * Each unit passed over gets load() so it can be ready next time. No interval check or
     * timestamp update happens here.
     */
    public static boolean tryShowAd(Context context, String scene) {
        if (!loadAdUnits(context))
            return false;

        if (adsByScene.containsKey(scene)) {
            for (AdUnit ad : adsByScene.get(scene)) {
                if (ad.isLoaded() && ad.show()) {
                    return true;
                }
                ad.load();
            }
        }
        return false;
    }

    /**
     * Moves last_ad_time back to now minus adDelayTime seconds, and only if that is earlier than
     * the stored time. Example: with adDelayTime 120 and adShowInterval 600, the next show is
     * allowed after 480 s plus delayOffset.
     */
    public static void allowImmediateAd() {
        long lastInterstitialAd = System.currentTimeMillis() - adDelayTime
                * 1000;
        long lastTime = AppContext.getPreferences().getLong("last_ad_time", 0);
        if (lastInterstitialAd > lastTime)
            AppContext.getPreferences().edit()
                    .putLong("last_ad_time", lastInterstitialAd).apply();
    }

    /**
     * If reading "config" throws, the intervals keep their old values. If the AdMediator
     * constructor throws, the fallback below still builds a mediator with null params, which gives
     * AdMob-only lists.
     */
    private static void initMediator(Activity activity) {
        try {
            String data = AnalyticsHelper.getOnlineConfig("ad_params_v6");
            if (!TextUtils.isEmpty(data)) {
                JSONObject params = new JSONObject(data);
                JSONObject config = params.getJSONObject("config");
                adLoadInterval = config
                        .optInt("ad_load_interval", 120);
                adShowInterval = config
                        .optInt("ad_show_interval", 600);
                adClickInterval = config
                        .optInt("ad_click_interval", 900);
                adDelayTime = config.optInt("ad_delay_time", 120);
                mediator = new AdMediator(activity, params);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (mediator == null)
            mediator = new AdMediator(activity, null);
    }

    /**
     * Loads every unit of the scene that is not yet loaded, without showing anything.
     */
    public static void preloadAd(Context context, String scene) {
        if (!loadAdUnits(context))
            return;
        if (adsByScene.containsKey(scene)) {
            for (AdUnit unit : adsByScene.get(scene)) {
                if (!unit.isLoaded())
                    unit.load();
            }
        }
    }

    /**
     * Opens a one-day window on the first call after a gap of more than a day and resets the
     * offset. Each later call inside that window adds a fifth of adShowInterval. Example: with 600
     * s, the third show of the day leaves an offset of 240, so canShowAd waits 840 s.
     */
    public static void advanceAutoDelay() {
        long lastStartTime = AppContext.getPreferences().getLong("last_ad_auto_delay",
                0);
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - lastStartTime;
        if (delta > DateUtils.DAY_IN_MILLIS) {
            AppContext.getPreferences().edit()
                    .putLong("last_ad_auto_delay", currentTime).apply();
            delayOffset = 0;
        } else {
            delayOffset += adShowInterval / 5;
        }
    }

    /**
     * Callbacks that units forward from their network SDK's listener.
     */
    public interface AdEventListener {
        void onAdLoaded(AdUnit unit);

        void onAdFailedToLoad(AdUnit unit);

        void onAdClosed(AdUnit unit);

        void onAdClicked(AdUnit unit);
    }

    public static class EmptyAdListener implements AdEventListener {

        @Override
        public void onAdLoaded(AdUnit ad) {

        }

        @Override
        public void onAdFailedToLoad(AdUnit ad) {

        }

        @Override
        public void onAdClosed(AdUnit ad) {

        }

        @Override
        public void onAdClicked(AdUnit ad) {

        }

    }

    /**
     * The lifecycle hooks do nothing by default. AdMediator overrides them to pass each hook on to
     * its units.
     */
    public abstract static class AdUnit {

        public void onActivityCreated(Activity activity) {

        }

        public void onActivityStarted(Activity activity) {

        }

        public void onActivityResumed(Activity activity) {

        }

        public void onActivityPaused(Activity activity) {

        }

        public void onActivityDestroyed(Activity activity) {

        }

        public abstract void load();

        public abstract void setListener(AdEventListener listener);

        public abstract boolean show();

        public abstract boolean isLoaded();

        public abstract String getNetworkName();

    }
}
