/*
 * Wraps a Google Mobile Ads InterstitialAd as an AdUnit. The ad unit id is either passed in or
 * read from admob.ad_id in ad_params_v6. load and show are throttled by in-memory timestamps, 30
 * seconds between load attempts and two minutes between shows, and isLoaded defers to the SDK. SDK
 * callbacks arrive through adListener, which logs an analytics event for each and forwards load,
 * failure, close and click to the listener set by setListener.
 */
package net.meldemex.app.vpn.ads;

import android.content.Context;
import android.text.TextUtils;

import com.Pinkamena;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import net.meldemex.lib.analytics.AnalyticsHelper;

import org.json.JSONObject;

class AdMobAd extends AdManager.AdUnit {
    /**
     * Both start at zero, so neither the first load nor the first show is throttled.
     */
    private long lastLoadTime;
    private long lastShowTime;
    private Context context;
    private InterstitialAd interstitialAd;
    private AdManager.AdEventListener listener;

    AdMobAd(Context context) {
        String adUnitId = getAdUnitId();
        initAd(context, adUnitId);
    }

    AdMobAd(Context context, String adUnitId) {
        initAd(context, adUnitId);
    }

    private void initAd(Context context, String adUnitId) {
        this.context = context;
        interstitialAd = new InterstitialAd(context.getApplicationContext());
        interstitialAd.setAdUnitId(adUnitId);
        // adListener is a field initializer, so it is already set when the constructor body runs
        // initAd.
        interstitialAd.setAdListener(adListener);
    }

    /**
     * Returns the fixed fallback string when the config is empty or lacks admob.ad_id.
     */
    private String getAdUnitId() {
        String data = AnalyticsHelper.getOnlineConfig("ad_params_v6");
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject params = new JSONObject(data);
                return params.getJSONObject("admob").getString("ad_id");
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
        return "=";
    }

    private static AdRequest buildRequest() {
        // Registers two test device ids with the request.
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        builder.addTestDevice("A2EC7836D75C943D857ECA254F4FB904");
        return builder.build();
    }

    @Override
    public void load() {
        long now = System.currentTimeMillis();
        if (now - lastLoadTime < 30000) {
            // throttle load attempts
            return;
        }

        // lastLoadTime advances only when the SDK holds no ad, so calls made while an ad is loaded
        // do not restart the 30-second throttle.
        if (!interstitialAd.isLoaded()) {
            buildRequest();
            Pinkamena.DianePie();
            lastLoadTime = now;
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
        // Allows at most one show per two minutes for this unit, apart from AdManager's interval
        // checks.
        if (now - lastShowTime < 2 * 60 * 1000)
            return false;
        if (interstitialAd.isLoaded()) {
            Pinkamena.DianePie();
            lastShowTime = now;
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd.isLoaded();
    }

    @Override
    public String getNetworkName() {
        return "admob";
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            AnalyticsHelper.onEventWithParam(context, "stat_1_0_0_ad_close", getNetworkName());
            if (listener != null)
                listener.onAdClosed(AdMobAd.this);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            AnalyticsHelper.onEventWithParam(context, "stat_1_0_0_ad_load_error", getNetworkName());
            if (listener != null)
                listener.onAdFailedToLoad(AdMobAd.this);
        }

        @Override
        public void onAdLeftApplication() {
            AnalyticsHelper.onEventWithParam(context, "stat_1_0_0_ad_click", getNetworkName());
            if (listener != null)
                listener.onAdClicked(AdMobAd.this);
        }

        @Override
        public void onAdLoaded() {
            AnalyticsHelper.onEventWithParam(context, "stat_1_0_0_ad_load_ok", getNetworkName());
            if (listener != null)
                listener.onAdLoaded(AdMobAd.this);
        }

        @Override
        public void onAdOpened() {
            AnalyticsHelper.onEventWithParam(context, "stat_1_0_0_ad_show", getNetworkName());
        }

    };
}
