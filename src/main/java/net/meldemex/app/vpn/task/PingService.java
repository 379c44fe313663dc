/*
 * Runs one background pass that loads the VPN server list, pings the least-loaded servers of each
 * country, and publishes the fastest server per country to AppSession. Starting or binding the
 * service launches a PingThread. The thread broadcasts an intent named after the package plus
 * ".PingService" with a "progress" code: 1 at start, 2 once a list is loaded, 3 when the best
 * servers change or pinging ends, and 4 with the result of the pass. The list comes from the API,
 * falling back to the cached servers.dat and then to the bundled asset copy.
 * AppSession.bestServers is changed only through a main-thread Handler.
 */
package net.meldemex.app.vpn.task;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.server.ApiEndpoints;
import net.meldemex.app.vpn.server.AppSession;
import net.meldemex.app.vpn.server.Server;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.lib.analytics.AnalyticsHelper;
import net.meldemex.lib.openvpn.OpenVpnService;
import net.meldemex.lib.io.DeviceUtils;
import net.meldemex.lib.io.HttpsClient;
import net.meldemex.lib.io.SecureJsonStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PingService extends Service {
    /**
     * When false, a server that never answers a ping gets latency -1 instead of pingTimeout.
     */
    private static boolean enabled = true;
    /**
     * Latency in ms given to a server whose pings all went unanswered, as long as enabled is true.
     */
    private static int pingTimeout = 5000;
    /**
     * Every distinct protocol/port pair seen by the last parse. It is cleared at the start of
     * parseServerList and published as AppSession.allPorts, which is the same list object.
     */
    private static List<Server.ServerPort> allPorts = new ArrayList<>();
    /**
     * The running PingThread, or null; isRunning reads it, and the thread clears it when it ends.
     */
    private static Thread pingThread;

    private static List<Server> parseServers(JSONArray arr, JSONObject defConfig) throws JSONException {
        List<Server> servers = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            servers.add(parseServer(arr.getJSONObject(i), defConfig));
        }
        return servers;
    }

    // "__" holds servers for all countries; a country-code key adds local ones
    private static List<Server> parseServerList(JSONObject json) throws JSONException {
        String country = getCountryCode();
        JSONObject defConfig = json.optJSONObject("config");
        JSONArray allArr = json.optJSONArray("__");
        // Cleared before parsing because parsePorts appends to it as a side effect.
        allPorts.clear();

        // The "__" array must be present, because parseServers calls length() on it.
        List<Server> allServers = parseServers(allArr, defConfig);
        // A country code of "__" means no country could be found, so only the shared list is used.
        if (! country.equals("__") && json.has(country)) {
            JSONArray ccArr = json.optJSONArray(country);
            List<Server> ccServers = parseServers(ccArr, defConfig);
            allServers.addAll(ccServers);
        }
        AppSession.allPorts = allPorts;
        return allServers;
    }

    /**
     * A server's own array replaces the default array rather than merging with it; for example,
     * its own dns [53] with a default of [53, 5353] gives only 53. Entries that are not numbers
     * become port 0.
     */
    private static List<Server.ServerPort> parsePorts(Server.Protocol protocol, JSONArray localPorts, JSONArray defPorts) {
        List<Server.ServerPort> ports = new ArrayList<>();
        if (localPorts != null) {
            defPorts = localPorts;
        }
        if (defPorts != null) {
            for (int i = 0; i < defPorts.length(); i++) {
                Server.ServerPort serverPort = new Server.ServerPort(protocol, defPorts.optInt(i));
                ports.add(serverPort);
                if (! allPorts.contains(serverPort)) {
                    allPorts.add(serverPort);
                }
            }
        }
        return ports;
    }

    private static Server parseServer(JSONObject json, JSONObject defConfig) {
        JSONObject config = json.optJSONObject("config");
        if (config == null) {
            config = new JSONObject();
        }
        Server server = new Server();
        server.country = json.optString("country", "US");
        server.host = json.optString("host", "127.0.0.1");
        server.load = json.optInt("load", 0);
        server.fromApi = true;
        server.blocked = json.optBoolean("blocked", false);
        server.ccMtu = config.optInt("cc_mtu", defConfig.optInt("cc_mtu", 1400));
        server.linkKey = config.optString("link_key", defConfig.optString("link_key", ""));
        server.config = config.optString("config", defConfig.optString("config"));
        server.ports = new ArrayList<>();

        // DNS first
        server.ports.addAll(parsePorts(Server.Protocol.DNS, config.optJSONArray("dns"), defConfig.optJSONArray("dns")));
        // FUDP second
        server.ports.addAll(parsePorts(Server.Protocol.FUDP, config.optJSONArray("fudp"), defConfig.optJSONArray("fudp")));
        // FTCP last
        server.ports.addAll(parsePorts(Server.Protocol.FTCP, config.optJSONArray("ftcp"), defConfig.optJSONArray("ftcp")));

        return server;
    }

    @SuppressLint("SdCardPath")
    public static List<Server> fetchServers(boolean ping) {
        try {
            long startTime = System.currentTimeMillis();
            String json = HttpsClient.getInstance().get(ApiEndpoints.getUrl(ApiEndpoints.Endpoint.USER_GET_SERVERS), null);
            JSONObject serverJson = new JSONObject(json);
            List<Server> servers = parseServerList(serverJson);
            SecureJsonStore.saveJsonSafe(AppContext.getDataPath() + "/servers.dat", serverJson);
            AppContext.getPreferences().edit().putLong("last_get_servers_time", System.currentTimeMillis()).apply();

            if (ping) {
                Map<String, String> props = new HashMap<>();
                props.put("country", getCountryCode());
                props.put("servers", String.valueOf(servers.size()));
                AnalyticsHelper.onEventValue(AppContext.getContext(), "stat_3_0_0_get_server_from_api", props, System.currentTimeMillis() - startTime);
            }
            return servers;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isRunning() {
        return pingThread != null;
    }

    public static String getActionName() {
        return AppContext.getContext().getPackageName() + ".PingService";
    }

    /**
     * Uses the network's ISO country code in upper case. If that is not two letters, it uses the
     * session user's stored country, or "__" when there is no session user.
     */
    private static String getCountryCode() {
        String countryCode = DeviceUtils.getNetworkCountryIso2(AppContext.getContext()).toUpperCase(Locale.US);
        if (countryCode.length() != 2) {
            if (AppSession.userInfo != null) {
                countryCode = AppSession.userInfo.deviceCountry;
            } else {
                countryCode = "__";
            }
        }
        return countryCode;
    }

    // Keeps at most `count` least-loaded servers per country
    public static List<Server> selectTopServers(List<Server> servers, int count) {
        Map<String, List<Server>> apiList = new HashMap<>();
        Map<String, List<Server>> crawlList = new HashMap<>();
        // Shuffling before sorting randomizes ties: Collections.sort is stable, so servers with
        // equal load keep their shuffled order. Both calls reorder the caller's list.
        Collections.shuffle(servers);

        Comparator loadComparator = new Comparator() {
            public int compareLoad(Server a, Server b) {
                return ((Integer) a.load).compareTo(b.load);
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareLoad((Server) lhs, (Server) rhs);
            }
        };
        Collections.sort(servers, loadComparator);

        // Servers are grouped by source and country, and each group keeps its first count entries
        // in load order. With count 3 and loads 10, 10, 20 and 30, the server at 30 is dropped.
        for (Server server : servers) {
            Map<String, List<Server>> listGroup = server.fromApi ? apiList : crawlList;
            if (! listGroup.containsKey(server.country)) {
                listGroup.put(server.country, new ArrayList<Server>());
            }
            List<Server> list = listGroup.get(server.country);
            if (list.size() < count) {
                list.add(server);
            }
        }

        List<Server> result = new ArrayList<>();
        // API servers are returned only with a valid license; the other servers are always
        // returned.
        if (VpnUtils.isLicenseValid()) {
            for (List<Server> list : apiList.values()) {
                result.addAll(list);
            }
        }
        for (List<Server> list : crawlList.values()) {
            result.addAll(list);
        }
        return result;
    }

    /**
     * Starts a PingThread only when pingThread holds none.
     */
    private void startPing() {
        if (! isRunning()) {
            pingThread = new PingThread();
            pingThread.start();
        }
    }

    /**
     * The progress code goes in "progress", the success flag in "result", and params, when given,
     * goes in "params" as its toString.
     */
    private void broadcastProgress(int progress, boolean result, Object params) {
        Intent i = new Intent(getActionName());
        i.putExtra("progress", progress);
        i.putExtra("result", result);
        if (params != null) {
            i.putExtra("params", params.toString());
        }
        sendBroadcast(i);
    }

    /**
     * Returns null when the file cannot be read, is empty or fails to parse, so loadServers moves
     * on to the bundled copy.
     */
    private List<Server> loadCachedServers() {
        try {
            JSONObject jsonFile = SecureJsonStore.loadJson(AppContext.getDataPath() + "/servers.dat");
            if (0 != jsonFile.length()) {
                List<Server> list = parseServerList(jsonFile);
                Map<String, String> props = new HashMap<>();
                props.put("country", getCountryCode());
                props.put("servers", String.valueOf(list.size()));
                AnalyticsHelper.onEventWithParams(this, "stat_3_0_0_get_server_from_cache", props);
                return list;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works like loadCachedServers, but reads servers.dat from the app assets and logs a separate
     * event.
     */
    private List<Server> loadBundledServers() {
        try {
            JSONObject jsonFile = SecureJsonStore.loadAssetJson(this, "servers.dat");
            if (0 != jsonFile.length()) {
                List<Server> list = parseServerList(jsonFile);
                Map<String, String> props = new HashMap<>();
                props.put("country", getCountryCode());
                props.put("servers", String.valueOf(list.size()));
                AnalyticsHelper.onEventWithParams(this, "stat_3_0_0_get_server_from_apk", props);
                return list;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    // API first, then the cached copy, then the copy bundled in the APK
    private List<Server> loadServers() {
        List<Server> servers = fetchServers(true);
        if (servers == null) {
            servers = loadCachedServers();
            if (servers == null) {
                servers = loadBundledServers();
            }
        }
        return servers;
    }

    private class PingThread extends Thread {
        /**
         * Number of pings sent to each host; averageLatency also scales by this count.
         */
        private int pingRounds = 3;
        /**
         * Number of pings still running. It is changed only while holding the PingThread monitor,
         * which isDone also takes.
         */
        private int pendingCount = 0;
        /**
         * Posts to the main thread, where all changes to AppSession.bestServers happen, in the
         * order they were posted.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Sends nothing when offline. Because the list arrives sorted by latency, the first usable
         * server of each country is that country's fastest. The event reports how many countries
         * have a usable server, along with the first server of the whole list.
         */
        private void reportStats(List<Server> servers) {
            Context context = PingService.this;
            if (! DeviceUtils.isNetworkConnected(context)) {
                return;
            }
            Map<String, Server> selected = new HashMap<>();
            for (Server server : servers) {
                if (server.isUsable() && ! selected.containsKey(server.country)) {
                    selected.put(server.country, server);
                }
            }
            Map<String, String> props = new HashMap<>();
            if (selected.size() == 0) {
                props.put("count", "0");
                AnalyticsHelper.onEventWithParams(context, "stat_2_2_3_vpn_ping", props);
            } else {
                props.put("server", servers.get(0).toString());
                props.put("count", String.valueOf(selected.size()));
                AnalyticsHelper.onEventWithParams(context, "stat_2_2_3_vpn_ping", props);
            }
        }

        /**
         * Keeps, for each country, the server with the lower latency; a broadcast with code 3
         * follows only when that entry changes.
         */
        private void postResult(final Server server) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (! AppSession.bestServers.containsKey(server.country)) {
                        AppSession.bestServers.put(server.country, server);
                        broadcastProgress(3, true, null);
                    } else {
                        Server bestServer = AppSession.bestServers.get(server.country);
                        if (server.getLatency() < bestServer.getLatency()) {
                            AppSession.bestServers.put(server.country, server);
                            broadcastProgress(3, true, null);
                        }
                    }
                }
            });
        }

        private synchronized boolean isDone() {
            return pendingCount == 0;
        }

        // Mean of the successful samples, scaled up when some rounds got no reply
        private int averageLatency(List<Float> samples) {
            // With no reply at all, it returns pingTimeout, or -1 when pinging is disabled.
            if (samples.size() == 0) {
                return enabled ? pingTimeout : -1;
            }
            float totalLatency = 0;
            for (float latency : samples) {
                totalLatency += latency;
            }
            // Example: three rounds with replies of 40 and 60 ms give 100 / 2 × 3 / 2 = 75. Three
            // replies of 50 ms give 50. Results below 1 become 1.
            float timeout = totalLatency / samples.size() * pingRounds / samples.size();
            return timeout < 1 ? 1 : (int) timeout;
        }

        /**
         * Pinging is skipped while a VPN connection is being set up, but the pass still counts as
         * a success when a list was loaded. The full list is kept in AppSession.servers only in
         * the special version.
         */
        private boolean fetchAndPing() {
            try {
                List<Server> servers = loadServers();
                if (servers != null) {
                    broadcastProgress(2, true, null);
                    if (! OpenVpnService.isConnecting()) {
                        pingServers(selectTopServers(servers, 3));
                    }
                    if (VpnUtils.isSpecialVersion()) {
                        AppSession.servers = servers;
                    }
                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Blocks the calling thread until every ping that started has reported, then ranks and
         * records the results.
         */
        private void pingServers(List<Server> servers) {
            pendingCount = 0;

            // This clear is queued on the same Handler ahead of any postResult from this round, so
            // results from an earlier pass are gone before new ones arrive.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppSession.bestServers.clear();
                    broadcastProgress(3, true, null);
                }
            });

            for (final Server server : servers) {
                Ping.PingListener callback = new Ping.PingListener() {
                    // Latencies of the replies that arrived for this server.
                    private List<Float> samples = new ArrayList<>();

                    @Override
                    public void onFinished() {
                        server.checking = false;
                        // Every port of the server gets the same averaged latency, because one
                        // ping of the host stands for all of its ports.
                        server.resetPorts(averageLatency(samples));
                        postResult(server);
                        synchronized (PingThread.this) {
                            pendingCount--;
                        }
                    }

                    @Override
                    public void onResult(PingResult result) {
                        if (result.isReachable()) {
                            samples.add(result.getTimeTaken());
                        }
                    }
                };
                try {
                    // checking and pendingCount are set before the ping starts, as its callback
                    // may finish first. A server that fails to start is neither waited for nor
                    // shown as CHECKING.
                    server.checking = true;
                    synchronized (this) {
                        pendingCount++;
                    }
                    // Each host is pinged pingRounds times, with a 1000 ms timeout per ping.
                    Ping.onAddress(server.host).setTimeOutMillis(1000).setTimes(pingRounds).doPing(callback);
                } catch (Throwable e) {
                    e.printStackTrace();
                    server.checking = false;
                    synchronized (this) {
                        pendingCount--;
                    }
                }
            }

            // Wait until every ping callback has finished
            while (! isDone()) {
                SystemClock.sleep(100);
            }

            // Sorts by getLatency in ascending order before the servers are reported and handed to
            // VpnUtils.
            Collections.sort(servers);
            reportStats(servers);
            VpnUtils.updateBlacklist(servers);
            VpnUtils.savePingResults(servers);
            VpnUtils.groupServers(servers);
            // With no country chosen yet, the one of the fastest usable server becomes the
            // choice; posted after every postResult, so bestServers is complete.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Server fastest = null;
                    for (Server server : AppSession.bestServers.values()) {
                        if (server.isUsable() && (fastest == null || server.compareTo(fastest) < 0)) {
                            fastest = server;
                        }
                    }
                    if (AppSession.selectedCountry == null && fastest != null) {
                        AppSession.selectedCountry = fastest.country;
                    }
                }
            });
            // The final code 3 carries whether VpnUtils reports any servers.
            broadcastProgress(3, VpnUtils.hasServers(), null);

            // Recorded only after a full ping round, unlike last_get_servers_time, which
            // fetchServers sets after every successful download.
            AppContext.getPreferences().edit().putLong("last_check_servers_time", System.currentTimeMillis()).apply();
        }

        @Override
        public void run() {
            // Code 4 carries the result of fetchAndPing. Clearing pingThread afterwards lets the
            // next start or bind launch a new pass.
            broadcastProgress(1, true, null);
            broadcastProgress(4, fetchAndPing(), null);
            pingThread = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        startPing();
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startPing();
        return START_NOT_STICKY;
    }
}
