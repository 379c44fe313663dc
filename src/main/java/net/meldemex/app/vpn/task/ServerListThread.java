package net.meldemex.app.vpn.task;

import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.server.AppSession;
import net.meldemex.app.vpn.server.Server;

/**
 * Refreshes server loads from a ping fetch and reorders every server group by them.
 */
public class ServerListThread extends Thread {

    // Skipped when the server list was fetched within the last five minutes.
    @Override
    public synchronized void start() {
        SharedPreferences pre = AppContext.getPreferences();
        long now = System.currentTimeMillis();
        // With no stored time the default 0 lets the first start run; the limit below is 300000
        // ms.
        long lastGetServerTime = pre.getLong("last_get_servers_time", 0);
        if (now - lastGetServerTime > 1 * 5 * 60 * 1000) {
            super.start();
        }
    }

    @Override
    public void run() {
        List<Server> pingResults = PingService.fetchServers(false);
        // A null fetch result leaves all loads and the group order unchanged.
        if (pingResults != null) {
            // Primary and alternative groups are updated from the same ping results.
            Collection<List<Server>> groups = AppSession.vipServers.values();
            applyPingTimes(groups, pingResults);
            groups = AppSession.freeServers.values();
            applyPingTimes(groups, pingResults);
        }
    }

    private void applyPingTimes(Collection<List<Server>> serverGroups,
                                List<Server> pingResults) {
        for (List<Server> groupItem : serverGroups) {
            for (Server item : groupItem) {
                boolean found = false;
                for (Server result : pingResults) {
                    // Servers match by host; the first result with that host wins.
                    if (item.host.equals(result.host)) {
                        item.load = result.load;
                        found = true;
                        break;
                    }
                }
                // Servers missing from the ping results get load 99.
                if (!found){
                    item.load = 99;
                }
            }
            // Sorted only after every load in the group is set, using Server's natural ordering.
            Collections.sort(groupItem);
        }
    }

}
