/*
 * Plain static fields with no locking that pass state between screens and background tasks.
 * AppContext.onCreate fills userInfo and usageCounts at startup, and MainActivity appends to
 * appList and saves usageCounts after each app click.
 */
package net.meldemex.app.vpn.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Session state shared by the app's screens and tasks.
 */
public class AppSession {
    public static UserInfo userInfo;

    /**
     * Usable servers by country: API servers in vipServers, the others in freeServers.
     */
    public static Map<String, List<Server>> vipServers = new HashMap<>();
    public static Map<String, List<Server>> freeServers = new HashMap<>();
    /**
     * Lowest-latency server per country of the last ping run.
     */
    public static Map<String, Server> bestServers = new HashMap<>();
    public static Server pinnedServer;
    public static String selectedCountry;
    public static boolean preferVip = true;
    public static String selectedPort;

    public static List<ListItem> appList = new ArrayList<>();
    /**
     * This starts empty, so it can be read before the saved counts are loaded.
     */
    public static JSONObject usageCounts = new JSONObject();
    public static List<Server.ServerPort> allPorts = new ArrayList<>();
    public static List<Server> servers = new ArrayList<>();
}
