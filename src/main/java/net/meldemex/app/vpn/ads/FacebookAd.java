/*
 * Wraps the Facebook Audience Network InterstitialAd as an AdUnit. The placement id is either
 * passed in or read from facebook.ad_id in ad_params_v6. load requests a new ad only when no fresh
 * ad is held, none is showing and one of two Facebook app packages is installed, at most every 30
 * seconds, and show allows one display per two minutes. lastLoadTime, set by the onAdLoaded
 * callback, makes isLoaded treat ads older than 58 minutes as absent. isShowing stays true from
 * show until the dismiss callback.
 */
package net.meldemex.app.vpn.ads;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.lib.analytics.AnalyticsHelper;
import net.meldemex.lib.io.DeviceUtils;

import org.json.JSONObject;

class FacebookAd extends AdManager.AdUnit {
    private Context context;
    private InterstitialAd interstitialAd;
    /**
     * lastLoadAttemptTime drives the 30-second throttle. lastLoadTime is the moment the SDK
     * reported the current ad loaded.
     */
    private long lastLoadAttemptTime;
    private long lastLoadTime;
    private long lastShowTime;
    private AdManager.AdEventListener listener;
    /**
     * Set by show and cleared only by onInterstitialDismissed; while it is true, load requests
     * nothing.
     */
    private boolean isShowing;

    FacebookAd(Context context) {
        String placementId = getPlacementId();
        initAd(context, placementId);
    }

    FacebookAd(Context context, String placementId) {
        initAd(context, placementId);
    }

    private void initAd(Context context, String placementId) {
        this.context = context;
        interstitialAd = new InterstitialAd(context, placementId);
        interstitialAd.setAdListener(adListener);
    }

    private String getPlacementId() {
        String data = AnalyticsHelper.getOnlineConfig("ad_params_v6");
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject params = new JSONObject(data);
                return params.getJSONObject("facebook").getString("ad_id");
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
        // Fixed fallback when the config is empty or lacks facebook.ad_id.
        return "YOUR_PLACEMENT_ID";
    }

    private static boolean isFacebookInstalled() {
        Context context = AppContext.getContext();
        return DeviceUtils.isPackageInstalled(context, "com.facebook.katana")
                || DeviceUtils.isPackageInstalled(context, "com.facebook.orca");

    }

    @Override
    public void load() {
        long now = System.currentTimeMillis();
        if (now - lastLoadAttemptTime < 30000) {
            // throttle load attempts
            return;
        }

        if (!isLoaded() && !isShowing && isFacebookInstalled()) {
            // Reset so that isLoaded stays false until the new ad's onAdLoaded sets a fresh time.
            lastLoadTime = 0;
            lastLoadAttemptTime = now;
            interstitialAd.loadAd();
            AnalyticsHelper.onEventWithParam(context, "stat_1_0_0_ad_load_start", getNetworkName());
        }
    }

    @Override
    public void setListener(AdManager.AdEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean show() {
        long now = System.currentTimeMillis();
        // Allows at most one show per two minutes for this unit.
        if (now - lastShowTime < 2 * 60 * 1000)
            return false;

        // This checks the SDK flag directly, so the 58-minute age limit in isLoaded does not apply
        // here.
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
            isShowing = true;
            lastShowTime = now;
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        // 58 * 60 * 1000 = 3,480,000 ms. Example: an ad loaded 59 minutes ago reports false, so
        // load requests a replacement even though the SDK still holds one.
        return interstitialAd.isAdLoaded() && System.currentTimeMillis() - lastLoadTime < 58 * 60 * 1000;
    }

    @Override
    public String getNetworkName() {
        return "facebook";
    }

    private InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onAdLoaded(Ad ad) {
            lastLoadTime = System.currentTimeMillis();
            AnalyticsHelper.onEventWithParam(context, "stat_1_0_0_ad_load_ok", getNetworkName());
            if (listener != null)
                listener.onAdLoaded(FacebookAd.this);
        }

        @Override
        public void onError(Ad ad, AdError error) {
            AnalyticsHelper.onEventWithParam(context, "stat_1_0_0_ad_load_error", getNetworkName());
            if (listener != null)
                listener.onAdFailedToLoad(FacebookAd.this);
        }

        @Override
        public void onAdClicked(Ad ad) {
            AnalyticsHelper.onEventWithParam(context, "stat_1_0_0_ad_click", getNetworkName());
            if (listener != null)
                listener.onAdClicked(FacebookAd.this);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            AnalyticsHelper.onEventWithParam(context, "stat_1_0_0_ad_show", getNetworkName());
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Clearing this lets load request the next ad.
            isShowing = false;
            AnalyticsHelper.onEventWithParam(context, "stat_1_0_0_ad_close", getNetworkName());
            if (listener != null)
                listener.onAdClosed(FacebookAd.this);
        }
    };

}
