/*
 * Robolectric tests of the server-list rules: where the list comes from (API, cached file, bundled
 * asset), how country lists and ports are merged, which servers selectTopServers keeps, how
 * latency and load become a quality grade, when ServerListThread refreshes loads, how
 * pickBestServer chooses, and what goes into the blacklist file. AppSession is static shared
 * state, so resetSession clears it around every test. setUp fixes the network country to fr and
 * starts an ApiServer that serves files under src/test/resources/api to the app's fetches;
 * tearDown closes it again.
 */
package net.meldemex.app.vpn.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.server.Server.Protocol;
import net.meldemex.app.vpn.server.Server.Quality;
import net.meldemex.app.vpn.server.Server.ServerPort;
import net.meldemex.app.vpn.task.PingService;
import net.meldemex.app.vpn.task.ServerListThread;
import net.meldemex.lib.io.SecureJsonStore;
import net.meldemex.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer api;

    /**
     * Runs both before and after each test, so AppSession values left by this or another test
     * class never reach the next one; preferVip is restored to true.
     */
    @Before
    @After
    public void resetSession() {
        AppSession.userInfo = null;
        AppSession.pinnedServer = null;
        AppSession.selectedCountry = null;
        AppSession.preferVip = true;
        AppSession.vipServers.clear();
        AppSession.freeServers.clear();
    }

    @Before
    public void setUp() throws Exception {
        country("fr");
        api = new ApiServer(0, new File("src/test/resources/api"));
        api.pointApp(app);
    }

    @After
    public void tearDown() {
        api.close();
    }

    /**
     * Sets the network country ISO on the shadowed TelephonyManager; the code under test reads it
     * as the device's home country, as the de/DE checks below show.
     */
    private void country(String iso) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso(iso);
    }

    /**
     * Builds a server with a single FUDP port on 1194; resetPorts(latency) then records its
     * latency, where -1 leaves it unusable (see qualityGradesAndLoadPenalty).
     */
    private static Server server(String country, String host, int load, boolean fromApi, int latency) {
        Server s = new Server();
        s.country = country;
        s.host = host;
        s.load = load;
        s.fromApi = fromApi;
        // A mutable list, because resetPorts reorders the ports and one test inserts a TCP port at
        // the front.
        s.ports = new ArrayList<>(Arrays.asList(new ServerPort(Protocol.FUDP, 1194)));
        s.resetPorts(latency);
        return s;
    }

    @SuppressWarnings("unchecked")
    private static String hosts(Object servers) {
        // Sorting the host names makes the assertions independent of the order the code returns;
        // the cast is unchecked because a reflective invoke yields Object.
        return ((List<Server>) servers).stream().map(s -> s.host).sorted().collect(Collectors.toList()).toString();
    }

    @Test
    public void serversComeFromApiThenCachedCopyThenBundledAsset() throws Exception {
        PingService service = Robolectric.buildService(PingService.class).create().get();
        // loadServers is private, so it is reached by reflection.
        Method load = PingService.class.getDeclaredMethod("loadServers");
        load.setAccessible(true);
        String fromApi = "[127.0.0.11, 127.0.0.12, 127.0.0.13]";
        assertEquals(fromApi, hosts(load.invoke(service)));
        // With the API closed, the next call gets the same hosts from servers.dat, which the first
        // call wrote; deleting that file leaves only the bundled asset.
        api.close();
        assertEquals(fromApi, hosts(load.invoke(service)));
        new File(app.getFilesDir(), "servers.dat").delete();
        assertEquals("[127.0.0.2, 127.0.0.3, 127.0.0.4]", hosts(load.invoke(service)));
    }

    @Test
    public void countryListJoinsSharedListAndServerPortsReplaceDefaults() {
        country("de");
        for (Server s : PingService.fetchServers(false)) {
            String ftcp = s.host.equals("127.0.0.14") ? "8443" : "443";
            assertEquals("[DNS:53, FUDP:1194, FTCP:" + ftcp + "]", s.ports.toString());
        }
        assertEquals("[127.0.0.11, 127.0.0.12, 127.0.0.13, 127.0.0.14]", hosts(PingService.fetchServers(false)));
    }

    @Test
    public void selectTopServersKeepsLeastLoadedPerCountryAndApiServersOnlyWithLicence() {
        List<Server> servers = new ArrayList<>();
        // Loads run 40, 30, 20, 10, 0 for a4 down to a0, added worst first, so the result depends
        // on sorting by load. With 3 per country only a0, a1 and a2 stay, plus c, which is not
        // from the API and is kept despite its load of 90, and d as DE's only server.
        for (int i = 4; i >= 0; i--) {
            servers.add(server("US", "a" + i, i * 10, true, 100));
        }
        servers.add(server("US", "c", 90, false, 100));
        servers.add(server("DE", "d", 90, true, 100));
        assertEquals("[a0, a1, a2, c, d]", hosts(PingService.selectTopServers(servers, 3)));
        AppSession.userInfo = new UserInfo(); // expired
        // Once the licence has lapsed every API server is dropped, d included, leaving only c.
        assertEquals("[c]", hosts(PingService.selectTopServers(servers, 3)));
    }

    @Test
    public void qualityGradesAndLoadPenalty() {
        // Grades step down with latency: 99 gives 5, exactly 100 gives 4, 300 gives 3, 600 gives
        // 2, 1000 gives 1, and -1 gives 0.
        int[] grades = new int[6];
        int[] latencies = {-1, 99, 100, 300, 600, 1000};
        for (int i = 0; i < 6; i++) {
            grades[i] = Server.gradeFromLatency(latencies[i]);
        }
        assertEquals("[0, 5, 4, 3, 2, 1]", Arrays.toString(grades));

        // At load 0 the latency of 400 counts unchanged and grades GOOD.
        Server s = server("US", "h", 0, true, 400);
        assertEquals(Quality.GOOD, s.getQuality());
        s.load = 50; // 400 * 1.5 * 1.5
        // At 900 the grade falls to NORMAL; a load of 100 pushes it further, to BAD.
        assertEquals(900, s.getLatency());
        assertEquals(Quality.NORMAL, s.getQuality());
        s.load = 100;
        assertEquals(Quality.BAD, s.getQuality());
        // The checking flag overrides the latency grade while it is set.
        s.checking = true;
        assertEquals(Quality.CHECKING, s.getQuality());
        s.checking = false;
        // Latency -1 grades INVALID and makes isUsable false.
        s.resetPorts(-1);
        assertEquals(Quality.INVALID, s.getQuality());
        assertFalse(s.isUsable());
        // TCP weighs 1.2, so the unweighted FUDP port goes first
        s.load = 0;
        // Inserted ahead of FUDP, yet resetPorts moves it behind; at load 0 getLatency returns the
        // 200 given, with no penalty.
        s.ports.add(0, new ServerPort(Protocol.TCP, 443));
        s.resetPorts(200);
        assertEquals("[FUDP:1194, TCP:443]", s.ports.toString());
        assertEquals(200, s.getLatency());
    }

    @Test
    public void serverListThreadRefreshesLoadsOnlyWhenListIsOld() throws Exception {
        Server missing = server("US", "10.0.0.1", 0, true, 100);
        Server listed = server("US", "127.0.0.12", 0, true, 100);
        AppSession.vipServers.put("US", new ArrayList<>(Arrays.asList(missing, listed)));
        Thread refresh = new ServerListThread();
        refresh.start();
        refresh.join();
        assertEquals(50, listed.load);
        assertEquals(99, missing.load);
        assertSame(listed, AppSession.vipServers.get("US").get(0));
        // the list was fetched just now: no refresh for five minutes
        Thread recent = new ServerListThread();
        recent.start();
        // start() on this second thread leaves it in NEW, so it never ran.
        assertEquals(Thread.State.NEW, recent.getState());
    }

    @Test
    public void pickBestServerPrefersPinnedThenHidesHomeCountry() {
        // Home country and selected country are both US, with one VIP and one free US server.
        country("us");
        Server vip = server("US", "v", 0, true, 100);
        Server free = server("US", "f", 0, false, 100);
        AppSession.vipServers.put("US", Arrays.asList(vip));
        AppSession.freeServers.put("US", Arrays.asList(free));
        AppSession.selectedCountry = "US";
        // With no user info VIP servers are allowed and chosen, and after expiry the free one is.
        // With hide_in_my_country on, no US server qualifies and the result is null. A pinned
        // server wins over all of this, even one from JP.
        assertSame(vip, VpnUtils.pickBestServer());
        AppSession.userInfo = new UserInfo(); // expired
        assertSame(free, VpnUtils.pickBestServer());
        // commit writes synchronously, so the next pickBestServer call already sees the setting.
        AppContext.getPreferences().edit().putBoolean("hide_in_my_country", true).commit();
        assertNull(VpnUtils.pickBestServer());
        AppSession.pinnedServer = server("JP", "p", 0, true, 100);
        assertSame(AppSession.pinnedServer, VpnUtils.pickBestServer());
    }

    @Test
    public void serverInMyCountryWithTheHideSettingOff() {
        country("de");
        // With the hide setting left off the match is on country alone, and the network ISO de
        // matches the server's DE.
        assertTrue(VpnUtils.isServerInMyCountry(server("DE", "d", 0, true, 100)));
        assertFalse(VpnUtils.isServerInMyCountry(server("US", "u", 0, true, 100)));
    }

    @Test
    public void blacklistAddsUnusableHostsAndDropsRecoveredOnes() throws Exception {
        // b starts unusable (latency -1) and g usable; after the swap the stored list holds only
        // g, so a host that recovers is removed rather than kept.
        Server good = server("US", "g", 0, true, 100);
        Server bad = server("US", "b", 0, true, -1);
        String path = app.getFilesDir() + "/black.data";
        VpnUtils.updateBlacklist(Arrays.asList(good, bad));
        assertEquals("[\"b\"]", SecureJsonStore.loadJson(path).getJSONArray("servers").toString());
        good.resetPorts(-1);
        bad.resetPorts(100);
        VpnUtils.updateBlacklist(Arrays.asList(good, bad));
        assertEquals("[\"g\"]", SecureJsonStore.loadJson(path).getJSONArray("servers").toString());
    }
}
