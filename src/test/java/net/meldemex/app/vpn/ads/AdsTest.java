/*
 * Tests the ad code. It covers AdManager's timing rules in canShowAd, how AdMediator picks
 * networks for the connected and disconnected sides, how remote ad config is turned into per-scene
 * units, and the load, show and age throttles in AdMobAd and FacebookAd. Before each test the
 * static AdManager state is reset by reflection, the intervals are set in seconds, and the licence
 * is expired so ads are allowed. Private timestamps are pushed back with back() instead of
 * sleeping, and FacebookAd loads only once installFacebook has put its package into the shadow
 * package manager.
 */
package net.meldemex.app.vpn.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.MainActivity;
import net.meldemex.app.vpn.Offline;
import net.meldemex.app.vpn.server.AppSession;
import net.meldemex.app.vpn.server.UserInfo;
import net.meldemex.lib.openvpn.OpenVpnService;

import com.facebook.ads.InterstitialAdListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void resetAdsAndExpireLicence() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = AppContext.getPreferences();
        setStatic("mediator", null);
        setStatic("adsByScene", null);
        setStatic("delayOffset", 0);
        AdManager.adLoadInterval = 120;
        AdManager.adShowInterval = 600;
        AdManager.adClickInterval = 900;
        AdManager.adDelayTime = 120;
        AdManager.backgroundLoadAds = true;
        AppSession.userInfo = new UserInfo();
        // An expiredTime of 0 means no valid licence, which is the state in which ads may show.
        AppSession.userInfo.expiredTime = 0;
        AppSession.userInfo.expiredTimeIsLocal = false;
    }

    @Test
    public void mainScreenShowsLoadedFacebookAdOnceAllowed() throws Exception {
        installFacebook();
        // admob on the connected side and facebook on the disconnected side, the same for wifi and
        // mobile.
        app.getSharedPreferences("online_config", Context.MODE_PRIVATE).edit()
                .putString("ad_params_v6", params("{}", "['admob']", "['facebook']")).commit();
        Offline.pointApi(app);
        long shown = System.currentTimeMillis();
        // The last ad is marked as just shown, so the show interval has not passed.
        prefs.edit().putLong("last_ad_time", shown).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AdManager.AdUnit mediator = AdManager.getMediator(main);
        assertTrue(mediator.isLoaded());
        // A disconnect inside the show interval shows nothing: the ad time is unchanged and the
        // unit stays loaded.
        disconnected(main);
        assertEquals(shown, prefs.getLong("last_ad_time", 0));
        assertTrue(mediator.isLoaded());

        // 600 s before shown is just over adShowInterval by now, so the disconnect shows the ad,
        // moves the ad time forward and leaves the unit unloaded.
        prefs.edit().putLong("last_ad_time", shown - 600_000).commit();
        disconnected(main);
        assertTrue(prefs.getLong("last_ad_time", 0) >= shown);
        assertFalse(mediator.isLoaded());
    }

    @Test
    public void clickReportedToMainScreenThenShowChooseTheWait() throws Exception {
        installFacebook();
        app.getSharedPreferences("online_config", Context.MODE_PRIVATE).edit()
                .putString("ad_params_v6", params("{}", "['facebook']", "['facebook']")).commit();
        Offline.pointApi(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AdMediator mediator = (AdMediator) AdManager.getMediator(main);
        // The private adListener of the first disconnected unit is fetched by reflection to report
        // a click on it.
        Field listener = FacebookAd.class.getDeclaredField("adListener");
        listener.setAccessible(true);
        ((InterstitialAdListener) listener.get(list(mediator, "disconnectedAds").get(0))).onAdClicked(null);
        // A 610 s gap passes adShowInterval but not adClickInterval, so false here shows the click
        // switched the wait to 900 s.
        prefs.edit().putLong("last_ad_time", System.currentTimeMillis() - 610_000).commit();
        assertFalse(AdManager.canShowAd());

        // After a show, the same 610 s gap is enough again, so the wait is back to adShowInterval.
        assertTrue(mediator.show());
        prefs.edit().putLong("last_ad_time", System.currentTimeMillis() - 610_000).commit();
        assertTrue(AdManager.canShowAd());
    }

    @Test
    public void canShowAdFollowsIntervalsDelayOffsetAndLicence() {
        long now = System.currentTimeMillis();
        lastAd("show", now - 610_000);
        assertTrue(AdManager.canShowAd());
        // With no userInfo at all, no ad may show.
        AppSession.userInfo = null;
        assertFalse(AdManager.canShowAd());
        AppSession.userInfo = new UserInfo();

        // Backdated by adDelayTime, and never moved back
        lastAd("show", 0);
        // From 0 the time becomes now minus 120 s; only 120 of the 600 s have passed, so no ad
        // yet.
        AdManager.allowImmediateAd();
        assertEquals(now - 120_000, prefs.getLong("last_ad_time", 0), 5000);
        assertFalse(AdManager.canShowAd());
        lastAd("show", now);
        AdManager.allowImmediateAd();
        // Now minus 120 s would be earlier than the stored now, so the value stays.
        assertEquals(now, prefs.getLong("last_ad_time", 0));

        // A click needs 900 s: 610 s is too short and 910 s is enough.
        lastAd("click", now - 610_000);
        assertFalse(AdManager.canShowAd());
        lastAd("click", now - 910_000);
        assertTrue(AdManager.canShowAd());
        // Within 24 hours each call adds adShowInterval / 5 to the wait; after them it starts again at 0
        prefs.edit().putLong("last_ad_auto_delay", now - 23 * HOUR).commit();
        AdManager.advanceAutoDelay();
        assertFalse(AdManager.canShowAd());
        // 25 h is past 24 h, so the wait restarts at 0 and 910 s passes; the third call, as its
        // assertion shows, adds 120 s again.
        prefs.edit().putLong("last_ad_auto_delay", now - 25 * HOUR).commit();
        AdManager.advanceAutoDelay();
        assertTrue(AdManager.canShowAd());
        AdManager.advanceAutoDelay();
        assertFalse(AdManager.canShowAd());
    }

    @Test
    public void mediatorListsMediationIdsAndAdMobFallBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // With no config, each side gets a single admob unit, and both sides share that one
        // instance.
        AdMediator mediator = new AdMediator(activity, null);
        assertEquals("[admob]/[admob]", names(mediator));
        assertSame(list(mediator, "connectedAds").get(0), list(mediator, "disconnectedAds").get(0));

        // Network names are matched without regard to case, and a network listed on both sides
        // shares one unit.
        mediator = new AdMediator(activity, new JSONObject(params("{}", "['admob', 'FACEBOOK']", "['facebook', 'ADMOB']")));
        assertEquals("[admob, facebook]/[facebook, admob]", names(mediator));
        assertSame(list(mediator, "connectedAds").get(1), list(mediator, "disconnectedAds").get(0));

        // An id on one side only: both sides still take the network lists
        mediator = new AdMediator(activity, new JSONObject(params("{'connected': {'admob': 'c'}}", "['facebook']", "['admob']")));
        assertEquals("[admob, facebook]/[admob]", names(mediator));
        assertNotSame(list(mediator, "connectedAds").get(0), list(mediator, "disconnectedAds").get(0));

        // With ids for both sides, each side gets only admob and the network lists are not used.
        mediator = new AdMediator(activity, new JSONObject(
                params("{'connected': {'admob': 'c'}, 'disconnected': {'admob': 'd'}}", "['facebook']", "['facebook']")));
        assertEquals("[admob]/[admob]", names(mediator));
    }

    @Test
    public void adConfigKeepsKnownTypesAndNamesUnlessLoadedInBackground() throws Exception {
        installFacebook();
        // Unit types are FB_FULL, admob_full and banner; scene s names am, an unknown name and fb,
        // while scene t names only the banner and the unknown name.
        String ids = "'ids': {'fb': {'type': 'FB_FULL', 'id': '1'}, 'am': {'type': 'admob_full', 'id': '2'},"
                + " 'bn': {'type': 'banner', 'id': '3'}}, 'scenes': {'s': ['am', 'gone', 'fb'], 't': ['bn', 'gone']}}";
        remoteAd("{'settings': {'background_load_ad': false}, " + ids);
        // A licence valid for another hour stops tryShowAd before any scene is built.
        AppSession.userInfo.expiredTime = System.currentTimeMillis() + HOUR;
        assertFalse(AdManager.tryShowAd(app, "s"));
        assertNull(getStatic("adsByScene"));

        AppSession.userInfo.expiredTime = 0;
        // Nothing is loaded yet, so each unit is asked to load
        assertFalse(AdManager.tryShowAd(app, "s"));
        // The background_load_ad setting is read from the remote config.
        assertFalse(AdManager.backgroundLoadAds);
        Map<String, List<?>> scenes = (Map<String, List<?>>) getStatic("adsByScene");
        // Scene t is dropped, since it holds only a banner and an unknown name.
        assertEquals(Collections.singleton("s"), scenes.keySet());
        // The unknown name is skipped, the listed order is kept, and the upper-case FB_FULL type
        // is accepted.
        assertEquals("[admob, facebook]", names(scenes.get("s")));
        idle();
        assertTrue(AdManager.tryShowAd(app, "s"));

        setStatic("adsByScene", null);
        remoteAd("{'settings': {'background_load_ad': true}, " + ids);
        // With background loading on, preloadAd builds no scenes.
        AdManager.preloadAd(app, "s");
        assertNull(getStatic("adsByScene"));
        assertTrue(AdManager.backgroundLoadAds);

        // No settings at all: not loaded in background
        remoteAd("{" + ids);
        AdManager.preloadAd(app, "s");
        assertFalse(AdManager.backgroundLoadAds);
        assertEquals(Collections.singleton("s"), ((Map<?, ?>) getStatic("adsByScene")).keySet());
    }

    @Test
    public void adMobAdRequestsAtMostEvery30Seconds() throws Exception {
        // Two back-to-back loads count one start; moving lastLoadTime back 30 s lets another
        // start. loadStarts counts log lines exactly equal to the admob load-start event.
        AdMobAd ad = new AdMobAd(app, "a");
        ad.load();
        ad.load();
        assertEquals(1, loadStarts());
        back(ad, "lastLoadTime", 30_000);
        ad.load();
        assertEquals(2, loadStarts());
    }

    @Test
    public void facebookAdNeedsTheAppAndThrottlesLoadsShowsAndAge() throws Exception {
        FacebookAd ad = new FacebookAd(app, "p");
        // Without the package installed, a load leaves nothing loaded.
        ad.load();
        idle();
        assertFalse(ad.isLoaded());
        installFacebook();
        ad.load();
        idle();
        assertTrue(ad.show());
        idle();

        // A reload within 30 s of the last attempt does nothing, so the shown ad is not replaced.
        ad.load();
        idle();
        assertFalse(ad.isLoaded());
        back(ad, "lastLoadAttemptTime", 30_000);
        ad.load();
        idle();
        // Loaded, but a show within 120 s of the last one is refused.
        assertFalse(ad.show());
        back(ad, "lastShowTime", 120_000);
        assertTrue(ad.show());
        idle();

        back(ad, "lastLoadAttemptTime", 30_000);
        ad.load();
        idle();
        // At 57 minutes old the ad still counts as loaded, and at 58 it does not.
        back(ad, "lastLoadTime", 57 * 60_000);
        assertTrue(ad.isLoaded());
        back(ad, "lastLoadTime", 60_000);
        assertFalse(ad.isLoaded());
        // the stale ad is replaced
        back(ad, "lastLoadAttemptTime", 30_000);
        ad.load();
        idle();
        assertTrue(ad.isLoaded());
    }

    private void installFacebook() {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.facebook.orca";
        shadowOf(app.getPackageManager()).installPackage(pkg);
    }

    private void lastAd(String action, long time) {
        prefs.edit().putString("last_ad_action", action).putLong("last_ad_time", time).commit();
    }

    private void remoteAd(String json) {
        // Single quotes are swapped for double quotes so test JSON can be written inside Java
        // strings.
        app.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit().putString("ad", json.replace('\'', '"')).commit();
    }

    private static void disconnected(Context context) {
        // Sends the DISCONNECTED status the way OpenVpnService broadcasts it, then idles so the
        // receiver runs.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(OpenVpnService.BROADCAST_SERVICE_STATUS)
                .putExtra("status", OpenVpnService.VpnStatus.DISCONNECTED.toString()));
        idle();
    }

    private static String params(String mediation, String connected, String disconnected) {
        // The same lists go to wifi and mobile; params("{}", "['admob']", "['facebook']") gives
        // {"config": {"mediation": {}, "wifi": {"connected": {"default": ["admob"]},
        // "disconnected": {"default": ["facebook"]}}, "mobile": the same}}.
        String lists = "{'connected': {'default': " + connected + "}, 'disconnected': {'default': " + disconnected + "}}";
        return ("{'config': {'mediation': " + mediation + ", 'wifi': " + lists + ", 'mobile': " + lists + "}}").replace('\'', '"');
    }

    private static int loadStarts() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            count += item.msg.equals("stat_1_0_0_ad_load_start admob") ? 1 : 0;
        }
        return count;
    }

    private static List<?> list(AdMediator mediator, String name) throws Exception {
        Field field = AdMediator.class.getDeclaredField(name);
        field.setAccessible(true);
        return (List<?>) field.get(mediator);
    }

    private static String names(AdMediator mediator) throws Exception {
        return names(list(mediator, "connectedAds")) + "/" + names(list(mediator, "disconnectedAds"));
    }

    private static String names(List<?> units) {
        List<String> names = new ArrayList<>();
        for (Object unit : units) {
            names.add(((AdManager.AdUnit) unit).getNetworkName());
        }
        return names.toString();
    }

    /**
     * Subtracts millis from a private long field declared on the owner's own class; fields
     * inherited from a superclass are not found this way.
     */
    private static void back(Object owner, String name, long millis) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setLong(owner, field.getLong(owner) - millis);
    }

    private static Object getStatic(String name) throws Exception {
        Field field = AdManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = AdManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
