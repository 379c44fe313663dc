/*
 * Two Robolectric tests of MainActivity start-up. The first checks that the application object is
 * AppContext and that the main layout uses the custom refresh and pager views. The second starts
 * with no server held and a fetch an hour old, then lets the started services run until a ping run
 * picks a server. It then checks that opening again with that server held asks for no new service.
 */
package net.meldemex.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;

import net.meldemex.app.vpn.server.AppSession;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.app.vpn.task.PingService;
import net.meldemex.app.vpn.ui.AppPagerView;
import net.meldemex.app.vpn.ui.SwipeRefreshLayoutEx;
import net.meldemex.app.zerovpn.R;
import net.meldemex.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensWithPagerAndRefreshLayoutThroughAppContext() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AppContext);
        // Keeps this test from reaching the hosts written in ApiEndpoints.
        Offline.pointApi(app);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs the activity through create to resume; after that, AppContext.getContext
        // must return this same application.
        assertEquals(app, AppContext.getContext());
        assertTrue(activity.findViewById(R.id.refresh) instanceof SwipeRefreshLayoutEx);
        assertTrue(activity.findViewById(R.id.app_pager) instanceof AppPagerView);
    }

    @Test
    public void opensAfterARecentFetchWithNoServerHeldAndPingsUntilOneIsChosen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApiServer api = new ApiServer(0, new File("src/test/resources/api"));
        api.pointApp(app);
        // The licence check stays: the new account gets time by the test's own call
        api.grantSeconds(3600);
        // Marks the last server fetch as one hour ago; the static AppSession fields are then
        // cleared so no pinned server, country or server list is held when the activity opens.
        AppContext.getPreferences().edit().putLong("last_get_servers_time", System.currentTimeMillis() - 3600_000L).commit();
        AppSession.pinnedServer = null;
        AppSession.selectedCountry = null;
        AppSession.vipServers.clear();
        AppSession.freeServers.clear();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // A fresh runner starts the services the first open asked for; runUntil returns false
            // after 15 s, which fails the assertion.
            assertTrue(new ServiceRunner().runUntil(15000, () -> !PingService.isRunning() && VpnUtils.pickBestServer() != null));
            // Opened again with that server held: no new run
            Robolectric.buildActivity(MainActivity.class).setup();
            // The runner already took the first open's intents off the recorded list, so anything
            // still there came from the second open.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        } finally {
            api.close();
        }
    }
}
