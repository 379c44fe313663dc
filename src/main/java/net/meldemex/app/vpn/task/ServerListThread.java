/*
 * Refreshes the load value of every cached server in the VIP and free server groups from a freshly
 * fetched server list, then re-sorts each group. Starting is skipped when the
 * "last_get_servers_time" preference is less than five minutes old. Servers are matched by host,
 * and the groups' lists in AppSession are changed in place.
 */
package net.meldemex.app.vpn.task;

import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.server.AppSession;
import net.meldemex.app.vpn.server.Server;

public class ServerListThread extends Thread {

    // Skipped when the server list was fetched within the last five minutes.
    @Override
    public synchronized void start() {
        SharedPreferences pre = AppContext.getPreferences();
        long now = System.currentTimeMillis();
        long lastGetServerTime = pre.getLong("last_get_servers_time", 0);
        // 5 * 60 * 1000 = 300000 ms. A missing preference reads as 0, so the thread runs when no
        // fetch time has been stored.
        if (now - lastGetServerTime > 5 * 60 * 1000) {
            super.start();
        }
    }

    @Override
    public void run() {
        List<Server> fetchedServers = PingService.fetchServers(false);
        // A null result leaves every load and group order unchanged.
        if (fetchedServers != null) {
            // Primary and alternative groups are updated from the same fetched servers.
            Collection<List<Server>> groups = AppSession.vipServers.values();
            applyLoads(groups, fetchedServers);
            groups = AppSession.freeServers.values();
            applyLoads(groups, fetchedServers);
        }
    }

    private void applyLoads(Collection<List<Server>> serverGroups,
                            List<Server> fetchedServers) {
        for (List<Server> group : serverGroups) {
            for (Server server : group) {
                boolean found = false;
                // Linear scan matching on the host string; the first fetched server with the same
                // host supplies the load.
                for (Server result : fetchedServers) {
                    if (server.host.equals(result.host)) {
                        server.load = result.load;
                        found = true;
                        break;
                    }
                }
                // Servers missing from the fetched servers get load 99.
                if (!found){
                    server.load = 99;
                }
            }
            // Ordered by Server's own comparison, which runs only after every server in the group
            // has its new load.
            Collections.sort(group);
        }
    }

}
