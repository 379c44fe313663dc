/*
 * Collects static helpers for the VPN client. They read and write small JSON files under the app
 * data path (usage counters, app list, speed samples, ping results, blacklist, queued replies),
 * describe the current network, and pick a server from the per-country groups kept in AppSession.
 * Most state is shared through AppSession static fields and app preferences, so groupServers must
 * fill the vip and free maps before hasServers or pickBestServer give useful answers. Nearly every
 * method catches Throwable, prints it, and returns an empty or default value, so callers rarely
 * see an exception. GSM signal labels depend on listenSignalStrength having been registered,
 * because only its listener updates the shared level.
 */
package net.meldemex.app.vpn.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.MainActivity;
import net.meldemex.app.zerovpn.R;
import net.meldemex.lib.io.DeviceUtils;
import net.meldemex.lib.io.HttpsClient;
import net.meldemex.lib.io.SecureJsonStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnUtils {
    /**
     * Last GSM strength scaled to 0..100. The listener registered in listenSignalStrength writes
     * it and getSignalLabel reads it. It stays -1 until a valid reading arrives, and
     * getSignalLabel treats any value not above zero as unknown.
     */
    private static int signalLevel = -1;

    /**
     * Turns a timeout in seconds into an absolute wall-clock time in ms. Zero or negative timeouts
     * pass through unchanged, so callers can keep them as markers: 30 becomes now + 30000, while
     * -1 stays -1.
     */
    public static long toDeadline(long timeout) {
        return timeout > 0 ? System.currentTimeMillis() + timeout * 1000 : timeout;
    }

    /**
     * Builds a dismissable notification whose tap reopens MainActivity with auto_connect set, so
     * the main screen can reconnect straight away.
     */
    public static Notification buildReconnectNotification(Activity parent) {
        Intent notificationIntent = new Intent(parent, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("auto_connect", true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(parent);
        builder.setSmallIcon(R.drawable.ic_launcher_small);
        builder.setLargeIcon(BitmapFactory.decodeResource(parent.getResources(), R.drawable.ic_launcher));
        builder.setContentTitle(parent.getString(R.string.notify_vpn_disconnected));
        builder.setContentText(parent.getString(R.string.notify_vpn_reconnect));
        builder.setTicker(parent.getString(R.string.notify_vpn_disconnected));
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated builds reuse one PendingIntent
        // and refresh its extras rather than adding new ones.
        builder.setContentIntent(PendingIntent.getActivity(
                parent, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        return builder.build();
    }

    /**
     * Flag assets are looked up by the upper-cased country code, so "de" maps to flags/DE.png. A
     * missing asset or a null country leaves the result null, so callers must handle a missing
     * flag.
     */
    public static Drawable loadFlagDrawable(Context context, Server server) {
        Drawable flag = null;
        try {
            flag = DeviceUtils.loadAssetDrawable(context,
                    String.format(Locale.US, "flags/%s.png", server.country.toUpperCase(Locale.US)));
        } catch (Throwable ex) {
            // ignore, just non-critical
        }
        return flag;
    }

    /**
     * Reloads AppSession.appList from disk or assets before copying it, then appends the add-app
     * entry last so it always shows after the sorted apps. Copying keeps that extra item out of
     * the shared list.
     */
    public static List<ListItem> getAppList(Context context) {
        refreshAppList(context);
        List<ListItem> list = new ArrayList<>(AppSession.appList);
        list.add(new AddAppItem(context));
        return list;
    }

    /**
     * A missing, unreadable or malformed usages.json all give an empty object, so callers can use
     * opt lookups without null checks.
     */
    public static JSONObject loadUsages() {
        try {
            String usagePath = AppContext.getDataPath() + File.separator + "usages.json";
            if (new File(usagePath).exists()) {
                String text = DeviceUtils.readFileAsString(usagePath, "UTF-8");
                return new JSONObject(text);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Tries the store app's market scheme first; if no activity handles it, the web page is opened
     * instead. A failure of that second start is not caught here.
     */
    public static void openPlayStore(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Builds ListItems from the apps array. getString throws JSONException when a required field
     * is absent, which aborts the whole parse and leaves AppSession.appList at its previous value.
     */
    private static void parseAppList(Context context, JSONObject json) throws JSONException {
        JSONArray apps = json.getJSONArray("apps");
        List<ListItem> list = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            ListItem item = new ListItem();
            item.key = app.getString("package_name");
            String appLabel = DeviceUtils.getAppLabel(context, item.key);
            // Installed apps take their device label and are pinned; apps not installed keep the
            // name from the JSON and stay unpinned.
            item.title = appLabel != null ? appLabel : app.getString("app_name");
            item.iconUrl = app.getString("icon");
            item.summary = app.getString("url");
            item.pinned = appLabel != null;
            // sort_rank is optional and defaults to 0.
            if (app.has("sort_rank")) {
                item.rank = app.getInt("sort_rank");
            } else {
                item.rank = 0;
            }
            list.add(item);
        }
        // Ordering uses the app_click counters from usages.json; a null object is passed when that
        // key is missing.
        Collections.sort(list, new ListItem.ItemComparator(loadUsages().optJSONObject("app_click")));
        // The list is published only after sorting, so readers never see a half-built list.
        AppSession.appList = list;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Increments the in-memory counter usageCounts[key][subKey], creating both levels on first
     * use. Calling countUsage("app_click", "x") twice leaves {"app_click":{"x":2}}. Nothing is
     * written to disk here; saveUsages persists whatever object it is given.
     */
    public static void countUsage(String key, String subKey) {
        if (AppSession.usageCounts == null) {
            AppSession.usageCounts = new JSONObject();
        }
        try {
            if (!AppSession.usageCounts.has(key)) {
                AppSession.usageCounts.put(key, new JSONObject());
            }
            JSONObject counter = AppSession.usageCounts.getJSONObject(key);
            if (!counter.has(subKey)) {
                counter.put(subKey, 0);
            }
            counter.put(subKey, counter.getLong(subKey) + 1);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * VPN speed samples always carry network info and are tagged with the "vpn" flag.
     */
    public static void recordSpeed(String serverIp, String protocol, long speed) {
        appendSpeedRecord("vpn", protocol, serverIp, speed, true);
    }

    /**
     * Does a read-modify-write of speeds.json. A missing or corrupt file starts a fresh array, the
     * new record is appended, and the whole array is rewritten. The record holds the key flag set
     * to true, the server text, the speed under "time" and the protocol. Nothing synchronizes
     * this, so concurrent calls can overwrite each other's records.
     */
    public static void appendSpeedRecord(String key, String protocol, String serverInfo, long speed, boolean appendNetInfo) {
        String speedsPath = getSpeedsPath();
        JSONArray speeds;

        try {
            String text = DeviceUtils.readFileAsString(speedsPath, "UTF-8");
            speeds = new JSONArray(text);
        } catch (Throwable tr) {
            speeds = new JSONArray();
        }

        try {
            JSONObject speedItem = new JSONObject()
                    .put(key, true).put("server", serverInfo).put("time", speed)
                    .put("proto", protocol);
            if (appendNetInfo) {
                speedItem.put("net", buildNetworkJson());
            }
            speeds.put(speedItem);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        try {
            // This runs even when building the record failed, in which case the prior array is
            // written back unchanged.
            DeviceUtils.writeStringWithCharset(speedsPath, speeds.toString(), "UTF-8");
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Appends one entry per server (host, usable flag, first latency) to the servers array kept in
     * ping.dat through SecureJsonStore, and stamps the current network country. reportPings later
     * uploads and deletes this file, so entries accumulate between uploads.
     */
    public static void savePingResults(List<Server> servers) {
        try {
            String pingDataPath = AppContext.getDataPath() + "/ping.dat";
            JSONObject pingData = SecureJsonStore.loadJsonSafe(pingDataPath);
            if (!pingData.has("servers")) {
                pingData.put("servers", new JSONArray());
            }
            JSONArray serverList = pingData.getJSONArray("servers");
            for (Server server : servers) {
                JSONObject pingResult = new JSONObject();
                pingResult.put("ip", server.host);
                pingResult.put("ok", server.isUsable());
                pingResult.put("ping", server.getFirstLatency());
                serverList.put(pingResult);
            }
            pingData.put("country", DeviceUtils.getNetworkCountryIso2(AppContext.getContext()));
            SecureJsonStore.saveJsonSafe(pingDataPath, pingData);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the full set to black.data on every call. A second copy, blocked.data, is written at
     * most once per calendar day, tracked by last_block_time in preferences.
     */
    private static void saveBlacklist(Set<String> blacklist) {
        try {
            String blacklistPath = AppContext.getDataPath() + File.separator + "black.data";
            JSONArray serverList = new JSONArray();
            for (String serverIp : blacklist) {
                serverList.put(serverIp);
            }
            JSONObject json = new JSONObject();
            json.put("servers", serverList);
            SecureJsonStore.saveJsonSafe(blacklistPath, json);

            long lastSaveTime = AppContext.getPreferences().getLong("last_block_time", 0);
            // While last_block_time is unset (0), the first save always writes blocked.data.
            if (!DeviceUtils.isSameDay(lastSaveTime, System.currentTimeMillis())) {
                SecureJsonStore.saveJsonSafe(AppContext.getDataPath() + File.separator + "blocked.data", json);
                AppContext.getPreferences().edit().putLong("last_block_time", System.currentTimeMillis()).commit();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null or empty input returns early, so the file is not rewritten for nothing. Otherwise the
     * new replies are appended after the stored ones in replies.json, which popReply drains from
     * the front.
     */
    public static void appendReplies(JSONArray replies) {
        if (replies == null || replies.length() == 0) {
            return;
        }
        try {
            String dataPath = AppContext.getDataPath() + File.separator + "replies.json";
            JSONObject repliesJson = DeviceUtils.readJsonFile(dataPath);
            JSONArray allReplies = repliesJson.optJSONArray("replies");
            if (allReplies == null) {
                allReplies = new JSONArray();
            }
            for (int i = 0; i < replies.length(); i++) {
                allReplies.put(replies.get(i));
            }
            repliesJson.put("replies", allReplies);
            DeviceUtils.writeStringWithCharset(dataPath, repliesJson.toString(), "UTF-8");
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * A null argument writes an empty object, which clears the stored usages.
     */
    public static void saveUsages(JSONObject usages) {
        try {
            String usageFile = AppContext.getDataPath() + File.separator + "usages.json";
            usages = usages != null ? usages : new JSONObject();
            DeviceUtils.writeStringWithCharset(usageFile, usages.toString(), "UTF-8");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the same fields parseAppList reads, so refreshAppList can load the file back. A null
     * icon or url becomes an empty string, because parseAppList reads them with getString. Returns
     * false on any failure.
     */
    public static boolean saveAppList(Context context, List<ListItem> list) {
        try {
            JSONArray apps = new JSONArray();
            for (ListItem item : list) {
                JSONObject app = new JSONObject();
                app.put("package_name", item.key);
                app.put("app_name", item.title);
                app.put("icon", item.iconUrl != null ? item.iconUrl : "");
                app.put("url", item.summary != null ? item.summary : "");
                app.put("sort_rank", item.rank);
                apps.put(app);
            }
            JSONObject json = new JSONObject();
            json.put("apps", apps);
            DeviceUtils.writeStringWithCharset(getAppListPath(), json.toString(), "UTF-8");
            return true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Case-insensitive match against the network country ISO code; a null country is never treated
     * as current.
     */
    public static boolean isCurrentCountry(String country) {
        return country != null && country.equalsIgnoreCase(DeviceUtils.getNetworkCountryIso2(AppContext.getContext()));
    }

    public static boolean isServerInMyCountry(Server server) {
        return isCurrentCountry(server.country);
    }

    /**
     * Same flag lookup as loadFlagDrawable but for the network country. A null country code throws
     * inside the try and yields null.
     */
    public static Drawable loadCurrentFlag(Context context) {
        Drawable flag = null;
        try {
            String country = DeviceUtils.getNetworkCountryIso2(context);
            flag = DeviceUtils.loadAssetDrawable(context, String.format(Locale.US, "flags/%s.png", country.toUpperCase(Locale.US)));
        } catch (Throwable ex) {
            // ignore, just non-critical
        }
        return flag;
    }

    /**
     * Sorts the given list in place, by country code and then by latency within a country, and
     * returns the same list instance.
     */
    public static List<Server> sortServers(List<Server> source) {
        Collections.sort(source, new Comparator<Server>() {
            @Override
            public int compare(Server a, Server b) {
                int cc1 = a.country.compareTo(b.country);
                return cc1 == 0 ? a.compareLatency(b) : cc1;
            }
        });
        return source;
    }

    /**
     * Stores the active network's type name and extra info joined by "_", which hasNetworkChanged
     * compares against later. Nothing is stored when there is no active network.
     */
    public static void saveNetworkState() {
        try {
            ConnectivityManager connManager = (ConnectivityManager)
                AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo network = connManager.getActiveNetworkInfo();
                if (network != null) {
                    String netInfo = network.getTypeName() + "_" + network.getExtraInfo();
                    AppContext.getPreferences().edit().putString("last_network", netInfo).commit();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only when the user enabled hide_in_my_country and the country equals the network
     * country.
     */
    public static boolean shouldHideServer(String serverCountry) {
        return AppContext.getPreferences().getBoolean("hide_in_my_country", false)
                && isCurrentCountry(serverCountry);
    }

    /**
     * Returns a cached remote config when it looks valid, otherwise the bundled client.conf; the
     * cache file name is derived from the URL. A cache at least 24 hours old triggers a background
     * refresh but is still returned on this call: a file modified 30 hours ago gives 30 >= 24. An
     * empty or absent cache also starts a download and falls through to the asset, so the fresh
     * file is used only on a later call.
     */
    public static String loadClientConfig(String remoteUrl) {
        try {
            if (!TextUtils.isEmpty(remoteUrl)) {
                String configPath = AppContext.getDataPath() + "/" + DeviceUtils.getUrlFileName(remoteUrl, true);
                File configFile = new File(configPath);
                if (configFile.exists() && configFile.length() > 0) {
                    // refresh the cached config once it is a day old
                    if ((System.currentTimeMillis() - configFile.lastModified()) / 3600L / 1000L >= 24L) {
                        downloadConfigInBackground(remoteUrl);
                    }
                    String config = DeviceUtils.readFileAsString(configPath, "UTF-8");
                    // Both markers must appear; a cached file lacking either is ignored in favour
                    // of the asset.
                    if (config.contains("auth-user-pass") && config.contains("dev tun")) {
                        return config;
                    }
                } else {
                    downloadConfigInBackground(remoteUrl);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // fallback to default
        String config = null;
        try {
            config = DeviceUtils.readAssetAsString(AppContext.getContext(), "client.conf");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Null when the asset cannot be read either.
        return config;
    }

    /**
     * Rebuilds the vip and free maps from scratch, keyed by country. Unusable servers are dropped,
     * servers from the API go to vipServers and all others to freeServers. Each country keeps at
     * most its first three usable servers in input order, so sort the input first, for example
     * with sortServers, to keep the fastest.
     */
    public static void groupServers(List<Server> nodes) {
        AppSession.vipServers.clear();
        AppSession.freeServers.clear();
        for (Server node : nodes) {
            if (node.isUsable()) {
                Map<String, List<Server>> serverMap = node.fromApi ? AppSession.vipServers : AppSession.freeServers;
                if (!serverMap.containsKey(node.country)) {
                    serverMap.put(node.country, new ArrayList<Server>());
                }
                List<Server> servers = serverMap.get(node.country);
                if (servers.size() < 3) {
                    servers.add(node);
                }
            }
        }
    }

    /**
     * Compares the active network with the value stored by saveNetworkState. When nothing was
     * stored, the current value is the default, so the first check reports no change. No active
     * network or an error also gives false.
     */
    public static boolean hasNetworkChanged() {
        try {
            ConnectivityManager connManager = (ConnectivityManager)
                AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo network = connManager.getActiveNetworkInfo();
                if (network != null) {
                    String netInfo = network.getTypeName() + "_" + network.getExtraInfo();
                    String cachedNet =
                            AppContext.getPreferences().getString("last_network", netInfo);
                    return !netInfo.equals(cachedNet);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Prefers the downloaded apps.json. A missing file (IOException) silently falls back to the
     * bundled apps.json asset, and malformed JSON falls back too. Returns false only when both
     * sources fail, leaving AppSession.appList unchanged.
     */
    public static boolean refreshAppList(Context context) {
        // parse cached new list
        try {
            String appListText = DeviceUtils.readFileAsString(getAppListPath(), "UTF-8");
            JSONObject json = new JSONObject(appListText);
            if (json != null) {
                parseAppList(context, json);
                return true;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            // ignored
        }

        // parse default list from assets
        try {
            AssetManager am = context.getAssets();
            JSONObject json = new JSONObject(
                    DeviceUtils.readStreamAsString(am.open("apps.json")));
            parseAppList(context, json);
            return true;
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Removing the cached file makes the next refreshAppList use the bundled asset; the result of
     * delete is ignored.
     */
    public static void deleteAppList(Context context) {
        try {
            File appListFile = new File(getAppListPath());
            appListFile.delete();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Merges a fresh check into the stored blacklist. Usable hosts are removed and failing ones
     * added, while hosts absent from results keep their prior state; set semantics make duplicates
     * harmless.
     */
    public static void updateBlacklist(List<Server> results) {
        Set<String> blacklist = loadBlacklist(AppContext.getDataPath() + "/black.data");
        for (Server server : results) {
            if (server.isUsable()) {
                blacklist.remove(server.host);
            } else {
                blacklist.add(server.host);
            }
        }
        saveBlacklist(blacklist);
    }

    /**
     * True when servers were fetched within the last 172800000 ms (48 h) or checked within the
     * last 345600000 ms (96 h). Unset preferences default to 0, which makes the difference the
     * whole epoch time, so a fresh install reports false.
     */
    public static boolean recentlyFetched() {
        long now = System.currentTimeMillis();
        long lastFetch = now - AppContext.getPreferences().getLong("last_get_servers_time", 0);
        long lastCheck = now - AppContext.getPreferences().getLong("last_check_servers_time", 0);
        return lastFetch < 172800000L || lastCheck < 345600000L;
    }

    /**
     * Maps the current Wi-Fi RSSI onto 100 levels (0..99); returns -1 when Wi-Fi info is
     * unavailable.
     */
    public static int getWifiSignalLevel() {
        int level = -1;
        try {
            WifiManager wm = (WifiManager)
                    AppContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();
            int rssi = wifiInfo.getRssi();
            level = WifiManager.calculateSignalLevel(rssi, 100);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return level;
    }

    /**
     * The share text joins the localized intro, the store link for this package and a download
     * link, separated by CRLF. NEW_TASK lets the intent be started from a non-activity context.
     */
    public static Intent buildShareIntent(Context context) {
        String shareContent = context.getString(R.string.main_app_share_content);
        String shareText = shareContent + "\r\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName();
        shareText += "\r\n" + context.getString(R.string.main_app_share_download) + "\r\n" +
                "http://downloads.example/download/zerovpn.apk";

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, shareContent);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Reorders ports in place to follow the order saved in checked_ports, matching by toString.
     * Unsaved ports rank 1000 and fall after the saved ones, and because Collections.sort is
     * stable they keep their relative order. Saved [B, A] with source [C, A, B] gives [B, A, C].
     * With nothing saved the list is returned untouched.
     */
    public static List<Server.ServerPort> sortPorts(List<Server.ServerPort> source) {
        List<Server.ServerPort> checked = loadCheckedPorts();
        if (checked.size() == 0) {
            return source;
        }
        final Map<String, Integer> order = new HashMap<>();
        for (int i = 0; i < checked.size(); i++) {
            order.put(checked.get(i).toString(), i);
        }
        Collections.sort(source, new Comparator<Server.ServerPort>() {
            @Override
            public int compare(Server.ServerPort lhs, Server.ServerPort rhs) {
                Integer p1 = order.get(lhs.toString());
                Integer p2 = order.get(rhs.toString());
                p1 = p1 != null ? p1 : 1000;
                p2 = p2 != null ? p2 : 1000;
                return p1.compareTo(p2);
            }
        });
        return source;
    }

    /**
     * A missing file or a missing servers array yields an empty set; if parsing fails midway, the
     * entries read so far are kept.
     */
    private static Set<String> loadBlacklist(String path) {
        Set<String> blacklist = new HashSet<>();
        try {
            JSONObject json = SecureJsonStore.loadJsonSafe(path);
            JSONArray list = json.optJSONArray("servers");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    blacklist.add(list.getString(i));
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return blacklist;
    }

    /**
     * Produces a coarse label such as "GSM_60" or "WIFI_70" by rounding the 0..100 level down to
     * tens: level 64 gives 64/10*10 = 60. Levels of zero or below, a disconnected network and any
     * exception all yield "N/A".
     */
    public static String getSignalLabel() {
        try {
            ConnectivityManager connManager = (ConnectivityManager)
                AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            if (activeNetwork.isConnected()) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) { // gsm
                    if (signalLevel > 0) {
                        return "GSM_" + signalLevel / 10 * 10;
                    }
                } else {
                    int level = getWifiSignalLevel();
                    if (level > 0) {
                        return "WIFI_" + level / 10 * 10;
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return "N/A";
    }

    /**
     * Fetches the config and caches it under the same URL-derived name that loadClientConfig
     * reads, but only when it has both required markers. Returns the cache path, or null on
     * failure or invalid content. The stream is closed in every case.
     */
    private static String downloadConfig(String remoteUrl) {
        BufferedInputStream inStream = null;
        try {
            String configPath = AppContext.getDataPath() + "/" + DeviceUtils.getUrlFileName(remoteUrl, true);
            URL url = new URL(remoteUrl);

            URLConnection conn = url.openConnection();
            inStream = new BufferedInputStream(conn.getInputStream());

            String config = new String(DeviceUtils.readStreamBytes(inStream), "UTF-8");
            if (config.contains("auth-user-pass") && config.contains("dev tun")) {
                DeviceUtils.writeStringWithCharset(configPath, config, "UTF-8");
                return configPath;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            closeQuietly(inStream);
        }
        return null;
    }

    /**
     * Registers a listener that keeps signalLevel current; it must be called before getSignalLabel
     * can report GSM values. Returns false if the telephony service cannot be used. GSM strength
     * 20 gives 20*100/31 = 64, and readings outside 0..31 leave the previous level.
     */
    public static boolean listenSignalStrength(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(
                new PhoneStateListener() {
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        super.onSignalStrengthsChanged(signalStrength);
                        if (signalStrength.isGsm()) {
                            // scale a valid GSM strength of 0..31 to 0..100
                            int rssi = signalStrength.getGsmSignalStrength();
                            if (rssi >= 0 && rssi <= 31) {
                                signalLevel = rssi * 100 / 31;
                            }
                        }
                    }
                },
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            return true;
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return false;
    }

    /**
     * Collects request parameters. The country is always present, though it may be empty. The
     * signal label and the upper-cased network type and subtype are added when a connectivity
     * service and an active network exist.
     */
    public static Map<String, String> getNetworkParams(Context context) {
        Map<String, String> networkParams = new HashMap<>();
        networkParams.put("country", getCountryCode(context));
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            String signal = getSignalLabel();
            if (signal != null) {
                networkParams.put("net_signal", signal);
            }
            NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo();
            if (nwInfo != null) {
                String type = nwInfo.getTypeName();
                if (type != null) {
                    networkParams.put("net_type", type.toUpperCase(Locale.US));
                }
                String subType = nwInfo.getSubtypeName();
                if (subType != null) {
                    networkParams.put("sub_type", subType.toUpperCase(Locale.US));
                }
            }
        }
        return networkParams;
    }

    /**
     * Runs the download on a new thread so the caller is not blocked; the result is seen only on a
     * later loadClientConfig call.
     */
    private static void downloadConfigInBackground(final String remoteUrl) {
        new Thread() {
            public void run() {
                downloadConfig(remoteUrl);
            }
        }.start();
    }

    /**
     * Valid when there is no user info, when expiredTime is negative, or when it lies in the
     * future; only a non-negative expiry in the past fails.
     */
    public static boolean isLicenseValid() {
        if (AppSession.userInfo == null ||
                AppSession.userInfo.expiredTime < 0 || AppSession.userInfo.expiredTime > System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    /**
     * Returns "demo" without user info, otherwise "vip" or "free" depending on license validity.
     */
    public static String getLicenseLevel() {
        return AppSession.userInfo != null ? (isLicenseValid() ? "vip" : "free") : "demo";
    }

    /**
     * Falls back to the device country stored in user info when the network reports none. The
     * result is never null and is always upper-cased.
     */
    public static String getCountryCode(Context context) {
        String country = DeviceUtils.getNetworkCountryIso2(context);
        if (TextUtils.isEmpty(country) && AppSession.userInfo != null) {
            country = AppSession.userInfo.deviceCountry;
        }
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    /**
     * Returns the name of the first account of type com.google, or an empty string if there is
     * none or on any error.
     */
    public static String getGoogleAccountName(Context context) {
        String acctName;
        try {
            AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            Account[] list = manager.getAccountsByType("com.google");
            if (list != null && list.length > 0) {
                acctName = list[0].name;
            } else {
                acctName = "";
            }
        } catch (Throwable ignore) {
            acctName = "";
        }
        return acctName;
    }

    /**
     * VIP servers count only with a valid license; free servers always count.
     */
    public static boolean hasServers() {
        return (AppSession.vipServers.size() > 0 && isLicenseValid()) || AppSession.freeServers.size() > 0;
    }

    /**
     * A pinned server wins outright. Otherwise the first entry for selectedCountry is taken: from
     * vipServers when preferVip is set, the license is valid and that country has a list, else
     * from freeServers. Returns null when the country is hidden or has no servers, and relies on
     * groupServers having filled the maps.
     */
    public static Server pickBestServer() {
        if (AppSession.pinnedServer != null) {
            return AppSession.pinnedServer;
        }

        // servers in the user's own country may be hidden
        if (shouldHideServer(AppSession.selectedCountry)) {
            return null;
        }

        List<Server> nodes = null;
        if (AppSession.preferVip && isLicenseValid()) {
            nodes = AppSession.vipServers.get(AppSession.selectedCountry);
        }
        if (nodes == null) {
            nodes = AppSession.freeServers.get(AppSession.selectedCountry);
        }
        return nodes != null && nodes.size() != 0 ? nodes.get(0) : null;
    }

    /**
     * Scans the chosen server's ports in order. With no selected port, any port with a positive
     * adjusted latency is enough. With a selected port, that port's latency grade must be at least
     * 4, and ports that do not match are passed over. Returns false when nothing matches.
     */
    public static boolean isPingAcceptable() {
        Server server = pickBestServer();
        if (server != null && server.ports != null) {
            for (Server.ServerPort port : server.ports) {
                if (TextUtils.isEmpty(AppSession.selectedPort) && port.getAdjustedLatency() > 0) {
                    return true;
                } else if (port.toString().equals(AppSession.selectedPort)) {
                    return Server.gradeFromLatency(port.getAdjustedLatency()) >= 4;
                }
            }
        }
        return false;
    }

    /**
     * Uploads the accumulated ping.dat and deletes it only after postJson returns, so a thrown
     * failure keeps the data for the next attempt. Missing or empty data skips the request.
     */
    public static void reportPings() {
        String pingDataFile = AppContext.getDataPath() + "/ping.dat";
        JSONObject pingData = SecureJsonStore.loadJsonSafe(pingDataFile);
        JSONArray serverList = pingData.optJSONArray("servers");
        if (serverList == null || serverList.length() == 0) {
            return;
        }

        try {
            HttpsClient.getInstance().postJson(
                    ApiEndpoints.getUrl(ApiEndpoints.Endpoint.STAT_PING), pingData);
            new File(pingDataFile).delete();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only for one fixed version code.
     */
    public static boolean isSpecialVersion() {
        return DeviceUtils.getVersionCode(AppContext.getContext()) == 2099000001;
    }

    /**
     * An unset low_rating_time (0) counts as long ago, so it never blocks the prompt on its own;
     * any positive rating_time blocks it.
     */
    public static boolean shouldPromptRating() {
        long ratingTime = AppContext.getPreferences().getLong("rating_time", 0);
        long lowRatingTime = AppContext.getPreferences().getLong("low_rating_time", 0);
        // hide when rated, or when rated low within the last 3 days
        return ratingTime <= 0 && System.currentTimeMillis() - lowRatingTime > 3 * DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Removes and returns the oldest stored reply, rewriting the file with the rest; returns null
     * when none are stored.
     */
    public static JSONObject popReply() {
        JSONObject reply = null;
        try {
            String dataPath = AppContext.getDataPath() + File.separator + "replies.json";
            JSONObject repliesJson = DeviceUtils.readJsonFile(dataPath);
            JSONArray array = repliesJson.optJSONArray("replies");
            if (array == null || array.length() == 0) {
                return null;
            }

            List<Object> replies = DeviceUtils.jsonArrayToList(array);
            // The cast expects every stored reply to be a JSON object; any other type throws
            // ClassCastException, which is caught, and null is returned.
            reply = (JSONObject) replies.remove(0);
            repliesJson.put("replies", new JSONArray(replies));
            DeviceUtils.writeStringWithCharset(dataPath, repliesJson.toString(), "UTF-8");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return reply;
    }

    /**
     * Sums the sent and recv counters in the vpn_usage preferences, each defaulting to 0 when
     * absent.
     */
    public static long getTotalTraffic() {
        SharedPreferences prefs = AppContext.getContext().getSharedPreferences("vpn_usage", Context.MODE_PRIVATE);
        long sent = prefs.getLong("sent", 0L);
        long recv = prefs.getLong("recv", 0L);
        return sent + recv;
    }

    /**
     * Entries that fail to parse are skipped. Malformed JSON stops the reading and keeps the ports
     * parsed so far.
     */
    public static List<Server.ServerPort> loadCheckedPorts() {
        List<Server.ServerPort> ports = new ArrayList<>();
        try {
            String checkedJson = AppContext.getPreferences().getString("checked_ports", "[]");
            JSONArray array = new JSONArray(checkedJson);
            for (int i = 0; i < array.length(); i++) {
                Server.ServerPort port = Server.ServerPort.parse(array.getString(i));
                if (port != null) {
                    ports.add(port);
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return ports;
    }

    private static String getAppListPath() {
        return AppContext.getDataPath() + File.separator + "apps.json";
    }

    private static String getSpeedsPath() {
        return AppContext.getDataPath() + File.separator + "speeds.json";
    }

    /**
     * Gathers the same network fields as getNetworkParams but keeps their original casing; it is
     * attached to speed records.
     */
    private static JSONObject buildNetworkJson() throws JSONException {
        JSONObject networkInfo = new JSONObject();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo();
            if (nwInfo != null) {
                String type = nwInfo.getTypeName();
                if (type != null) {
                    networkInfo.put("net_type", type);
                }
                String subType = nwInfo.getSubtypeName();
                if (subType != null) {
                    networkInfo.put("sub_type", subType);
                }
            }
        }
        return networkInfo;
    }
}
