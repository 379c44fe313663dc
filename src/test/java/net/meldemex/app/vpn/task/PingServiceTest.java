/*
 * One end-to-end run of PingService against the local ApiServer with the network country de. The
 * test starts the service and waits for the final progress broadcast. It then checks the grouped
 * server lists in AppSession, the ping.dat record, the automatic country choice, pickBestServer
 * and the ping report. tearDown closes the server and clears the static lists and country choice
 * this test fills.
 */
package net.meldemex.app.vpn.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.meldemex.app.vpn.ServiceRunner;
import net.meldemex.app.vpn.server.AppSession;
import net.meldemex.app.vpn.server.Server;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.lib.io.SecureJsonStore;
import net.meldemex.stub.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PingServiceTest {
    private ApiServer api;

    @After
    public void tearDown() {
        api.close();
        AppSession.vipServers.clear();
        AppSession.selectedCountry = null;
    }

    @Test
    public void runFetchesPingsGroupsSavesAndPicksSelectedCountry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");
        api = new ApiServer(0, new File("src/test/resources/api"));
        api.pointApp(app);
        AppSession.userInfo = null;
        AppSession.pinnedServer = null;
        AppSession.selectedCountry = null;
        final List<Intent> progress = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent);
            }
        }, new IntentFilter(PingService.getActionName()));

        // startCommand runs the fetch and ping work; ServiceRunner keeps going for up to 15 s,
        // until the last progress broadcast carries step 4.
        Robolectric.buildService(PingService.class).create().startCommand(0, 1);
        new ServiceRunner().runUntil(15000,
                () -> !progress.isEmpty() && progress.get(progress.size() - 1).getIntExtra("progress", 0) == 4);
        // Delivers any broadcasts still queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        Intent last = progress.get(progress.size() - 1);
        assertEquals(4, last.getIntExtra("progress", 0));
        assertTrue(last.getBooleanExtra("result", false));
        // A single get_servers call serves the whole run.
        assertEquals(1, api.requestCount("/client/get_servers"));
        // "__" plus the DE list, every loopback host answered the ping stand-in
        assertEquals(2, AppSession.vipServers.get("US").size());
        assertEquals(2, AppSession.vipServers.get("DE").size());
        // ping.dat keeps all four pinged servers, together with the lower-case country the list
        // was fetched for.
        JSONObject saved = SecureJsonStore.loadJson(app.getFilesDir() + "/ping.dat");
        assertEquals(4, saved.getJSONArray("servers").length());
        assertEquals("de", saved.getString("country"));
        // no country was chosen: the one of the fastest server per country becomes the choice
        Server fastest = AppSession.bestServers.values().stream().min(Server::compareLatency).get();
        assertEquals(fastest.country, AppSession.selectedCountry);
        Server best = VpnUtils.pickBestServer();
        assertEquals(AppSession.selectedCountry, best.country);
        assertTrue(best.isUsable());

        // Reporting sends one report to the server and deletes ping.dat.
        VpnUtils.reportPings();
        assertEquals(1, api.pingReportCount());
        assertFalse(new File(app.getFilesDir(), "ping.dat").exists());
    }
}
