package net.meldemex.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.meldemex.app.vpn.server.AppSession;
import net.meldemex.app.vpn.server.Server;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.app.zerovpn.R;
import net.meldemex.lib.openvpn.OpenVpnService;
import net.meldemex.stub.OpenVpnStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest {
    private final ServiceRunner services = new ServiceRunner();
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Offline.pointApi(app);
        // No ping run is due
        AppContext.getPreferences().edit().putLong("last_get_servers_time", System.currentTimeMillis()).commit();
        OpenVpnStandIn.install(app);
        Server server = new Server();
        server.country = "US";
        server.host = "127.0.0.1";
        server.ports = new ArrayList<>();
        // Port order matters: the config check expects the FTCP 443 line as "tcp" first, then the
        // UDP 1194 line.
        server.ports.add(new Server.ServerPort(Server.Protocol.FTCP, 443));
        server.ports.add(new Server.ServerPort(Server.Protocol.UDP, 1194));
        server.resetPorts(100);
        // The connect path reads this static pinned server; tearDown clears it again.
        AppSession.pinnedServer = server;
    }

    @After
    public void tearDown() {
        // Debug logging is a static switch, so it is turned off for the next test; the final pump
        // lets the stop reach the running service.
        OpenVpnService.enableDebug(false);
        AppSession.pinnedServer = null;
        OpenVpnService.stopVpnService();
        services.pump();
    }

    @Test
    public void connectButtonConnectsAndADropLeavesTheReconnectNotification() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.connect).performClick();
        // The app holds no VPN permission yet: the user is asked, and agrees
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        // Waits up to 30 s for both a connected state and a traffic total above zero.
        assertTrue(services.runUntil(30000, () -> OpenVpnService.isConnected() && VpnUtils.getTotalTraffic() > 0));
        assertEquals("CONNECTED", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        String config = new String(Files.readAllBytes(new File(app.getCacheDir(), OpenVpnService.CLIENT_CONFIG_FILE).toPath()));
        assertTrue(config.contains("auth-user-pass"));
        // The two remote lines must appear together and in the order of server.ports, each ending
        // in a newline.
        assertTrue(config.contains("remote 127.0.0.1 443 tcp\nremote 127.0.0.1 1194 udp\n"));

        // The second click disconnects; a single pump is enough for connecting to be cleared.
        activity.findViewById(R.id.connect).performClick();
        services.pump();
        assertFalse(OpenVpnService.isConnecting());
        Notification reconnect = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(OpenVpnService.SERVICE_STOPPED_NOTIFICATION_ID);
        // The notification's pending intent must carry auto_connect true, the same extra that
        // autoConnectIntentStartsTheVpnService uses to start a connection.
        assertTrue(shadowOf(reconnect.contentIntent).getSavedIntent().getBooleanExtra("auto_connect", false));
    }

    @Test
    public void trafficCountersHoldTheLastTotalsOpenVpnSent() throws Exception {
        // With debug on, management lines are logged under OpenVpnService.TAG, which is where
        // byteCounts reads them.
        OpenVpnService.enableDebug(true);
        // prepare returning null means the VPN permission is already held, so no prompt is
        // started.
        ShadowVpnService.setPrepareResult(null);
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("auto_connect", true)).setup();
        // Waits until at least two BYTECOUNT lines have been logged.
        assertTrue(services.runUntil(30000, () -> byteCounts().size() >= 2));
        OpenVpnService.stopVpnService();
        assertTrue(services.runUntil(5000, () -> {
            // Each count is "in,out"; a last line of "1200,800" must give a total of 2000.
            String[] last = byteCounts().get(byteCounts().size() - 1).split(",");
            return VpnUtils.getTotalTraffic() == Long.parseLong(last[0]) + Long.parseLong(last[1]);
        }));
    }

    /**
     * Rereads the whole log on every call and returns, in log order, what follows the BYTECOUNT
     * prefix in each matching line.
     */
    private static List<String> byteCounts() {
        List<String> counts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(OpenVpnService.TAG)) {
            if (item.msg.startsWith("management:>BYTECOUNT:")) {
                counts.add(item.msg.substring("management:>BYTECOUNT:".length()));
            }
        }
        return counts;
    }

    @Test
    public void autoConnectIntentStartsTheVpnService() {
        ShadowVpnService.setPrepareResult(null);
        Intent intent = new Intent(app, MainActivity.class).putExtra("auto_connect", true);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // No runner pumped here, so the start intent is still on the recorded list.
        assertEquals(OpenVpnService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
