/*
 * Robolectric tests of OpenVpnService and OpenVpnManagementThread. One test runs the service
 * against OpenVpnStandIn and reads the status broadcasts it sends through LocalBroadcastManager.
 * Two tests drive the management protocol by hand through FakeOpenVpn, a socket connected to the
 * port the thread writes into the config, and check how OpenVPN's notifications map to VpnStatus
 * values. Two more shift the active network to test the stop timer. Account, password and a 30 s
 * stop time are static settings set before each test, and waitFor idles the main looper so queued
 * broadcasts arrive.
 */
package net.meldemex.lib.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import net.meldemex.app.vpn.ServiceRunner;
import net.meldemex.lib.openvpn.OpenVpnService.VpnStatus;
import net.meldemex.stub.OpenVpnStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnServiceTest {

    /**
     * Bounds every wait and every socket read, so a stuck thread fails the test instead of hanging
     * it.
     */
    private static final long TIMEOUT_MILLIS = 30000;

    private Context context;
    private ServiceController<OpenVpnService> controller;
    // Filled on the main looper, which only this thread idles.
    private final List<Intent> statusBroadcasts = new ArrayList<>();
    /**
     * Registered with LocalBroadcastManager in setUp for BROADCAST_SERVICE_STATUS.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            statusBroadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter(OpenVpnService.BROADCAST_SERVICE_STATUS));
        OpenVpnService.setVpnAccount("user");
        OpenVpnService.setVpnPassword("secret");
        // Counted in seconds, as the network tests show: not stopped at 29, stopped by 31.
        OpenVpnService.setStopTimeAfterNetworkLost(30);
    }

    @After
    public void tearDown() {
        // Stops any VPN still running before the service is destroyed.
        OpenVpnService.stopVpnService();
        if (controller != null) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void refusedPasswordFailsAuthenticationAndStops() throws Exception {
        // This password is refused, so the run must report AUTH_FAILED before DISCONNECTED, never
        // reach CONNECTED, stop the service itself and leave isConnecting false.
        OpenVpnService.setVpnPassword("");
        OpenVpnService service = startWithStandIn();

        waitFor("DISCONNECTED", () -> statuses().contains("DISCONNECTED"));
        assertTrue(statuses().contains("AUTH_FAILED"));
        // statuses() keeps broadcast order, so its index picks out the matching intent.
        Intent authFailed = statusBroadcasts.get(statuses().indexOf("AUTH_FAILED"));
        assertTrue(authFailed.getStringExtra("error").contains("Verification Failed"));
        assertFalse(statuses().contains("CONNECTED"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(OpenVpnService.isConnecting());
    }

    /**
     * Plays OpenVPN's part by hand: connects to the port written into the config and feeds the
     * management thread its notifications.
     */
    @Test
    public void managementThreadAnswersOpenVpnAndMapsStates() throws Exception {
        // A quote, a backslash and a space test escaping: each double quote is sent as
        // backslash-quote, each backslash is doubled, and the space stays inside the quoted
        // argument.
        OpenVpnService.setVpnAccount("us \"er\"");
        OpenVpnService.setVpnPassword("pa\\ss word");
        FakeOpenVpn openVpn = new FakeOpenVpn();
        // controller was set by the FakeOpenVpn constructor, so the config read here is the one
        // the thread has rewritten.
        List<String> config = Files.readAllLines(configFile(controller.get()).toPath());
        // The written remote line survives, and the management options have been added.
        assertTrue(config.contains("remote 127.0.0.1 1194 udp"));
        assertTrue(config.contains("management-client"));
        assertTrue(config.contains("management-query-passwords"));

        // A password request is answered with a username line, then a password line, both quoted
        // under the Auth realm.
        openVpn.send(">PASSWORD:Need 'Auth' username/password");
        assertEquals("username \"Auth\" \"us \\\"er\\\"\"", openVpn.in.readLine());
        assertEquals("password \"Auth\" \"pa\\\\ss word\"", openVpn.in.readLine());
        // Reported through onError as AUTH_FAILED, not as a status.
        openVpn.send(">PASSWORD:Verification Failed: 'Auth'");
        // The mapping, traced in the final list: CONNECTING, WAIT, RESOLVE and TCP_CONNECT give
        // CONNECTING; AUTH and GET_CONFIG give AUTHING; ASSIGN_IP and ADD_ROUTES give SETTING.
        // CONNECTED, RECONNECTING and EXITING give CONNECTED, RECONNECTING and DISCONNECTED.
        for (String state : new String[] {"CONNECTING", "WAIT", "RESOLVE", "TCP_CONNECT", "AUTH",
                "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES", "CONNECTED", "RECONNECTING", "EXITING"}) {
            openVpn.send(">STATE:1700000000," + state + ",,10.8.0.6,127.0.0.1,1194,,,");
        }
        // EXITING itself ends the session, before the connection closes.
        waitFor("DISCONNECTED", () -> openVpn.reported.contains(VpnStatus.DISCONNECTED));

        // A second disconnect sends nothing more: one SIGTERM arrives, then the thread closes its
        // side.
        openVpn.thread.disconnect();
        openVpn.thread.disconnect();
        assertEquals("signal SIGTERM", openVpn.in.readLine());
        assertNull(openVpn.in.readLine());
        // Closing the socket ends the thread without a second DISCONNECTED, as the expected list
        // shows.
        openVpn.peer.close();
        openVpn.thread.join(TIMEOUT_MILLIS);
        assertFalse(openVpn.thread.isAlive());
        assertEquals(Arrays.asList(VpnStatus.STARTING, VpnStatus.STARTTED,
                VpnStatus.CONNECTING, VpnStatus.CONNECTING, VpnStatus.CONNECTING, VpnStatus.CONNECTING,
                VpnStatus.AUTHING, VpnStatus.AUTHING, VpnStatus.SETTING, VpnStatus.SETTING,
                VpnStatus.CONNECTED, VpnStatus.RECONNECTING, VpnStatus.DISCONNECTED), openVpn.reported);
        assertEquals(Arrays.asList(VpnStatus.AUTH_FAILED), openVpn.errors);
    }

    @Test
    public void managementThreadReportsDisconnectedWhenOpenVpnGoesAway() throws Exception {
        FakeOpenVpn openVpn = new FakeOpenVpn();
        openVpn.send(">STATE:1700000000,CONNECTED,SUCCESS,10.8.0.6,127.0.0.1,1194,,,");
        openVpn.peer.close();

        openVpn.thread.join(TIMEOUT_MILLIS);
        assertFalse(openVpn.thread.isAlive());
        assertEquals(Arrays.asList(VpnStatus.STARTING, VpnStatus.STARTTED, VpnStatus.CONNECTED,
                VpnStatus.DISCONNECTED), openVpn.reported);
    }

    @Test
    public void networkLossStopsServiceAfterTheSetTime() {
        controller = Robolectric.buildService(OpenVpnService.class).create();
        // Gives the service the notification it posts once it stops.
        OpenVpnService.setStoppedNotification(new Notification());

        // A null network counts as lost: at 29 s the service still runs, and past 30 s it stops
        // itself and posts the stopped notification.
        setActiveNetwork(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNotNull(stoppedNotification());
    }

    @Test
    public void networkReturnCancelsTheStop() {
        controller = Robolectric.buildService(OpenVpnService.class).create();
        // Kept to restore the original connected network later.
        NetworkInfo online = connectivityManager().getActiveNetworkInfo();
        assertTrue(online.isConnected());

        setActiveNetwork(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Back online at 20 s; idling 60 s more, well past the 30 s mark, must not stop the
        // service.
        setActiveNetwork(online);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    }

    /**
     * A management thread of a created service, with a socket connected to it as OpenVPN would,
     * past the commands the thread sends first.
     */
    private class FakeOpenVpn {
        /**
         * Written by the management thread's listener while the test thread reads them, hence
         * copy-on-write lists.
         */
        final List<VpnStatus> reported = new CopyOnWriteArrayList<>();
        final List<VpnStatus> errors = new CopyOnWriteArrayList<>();
        final OpenVpnManagementThread thread;
        final Socket peer;
        final BufferedReader in;
        final Writer out;

        FakeOpenVpn() throws Exception {
            // Sets the test's controller, so tearDown destroys this service too.
            controller = Robolectric.buildService(OpenVpnService.class).create();
            OpenVpnService service = controller.get();
            writeConfig(service);
            thread = new OpenVpnManagementThread(service, service.new Builder(),
                    new OpenVpnManagementThread.ManagementListener() {
                        public void onStatus(VpnStatus vpnStatus) {
                            reported.add(vpnStatus);
                        }

                        public void onError(VpnStatus vpnStatus, String message) {
                            errors.add(vpnStatus);
                        }
                    });
            thread.start();
            // Waiting for STARTTED first means the config already holds the management line read
            // below.
            waitFor("STARTTED", () -> reported.contains(VpnStatus.STARTTED));

            String management = Files.readAllLines(configFile(service).toPath()).stream()
                    .filter(line -> line.startsWith("management ")).findFirst().get();
            // The line reads "management host port", and the host must be loopback.
            String[] address = management.split(" ");
            assertEquals("127.0.0.1", address[1]);
            peer = new Socket(address[1], Integer.parseInt(address[2]));
            // Keeps readLine from blocking past the timeout.
            peer.setSoTimeout((int) TIMEOUT_MILLIS);
            in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(peer.getOutputStream(), StandardCharsets.UTF_8);
            // OpenVPN's greeting; the thread answers with state on and a bytecount command, which
            // are consumed here so that each test starts reading at its own exchange.
            send(">INFO:OpenVPN Management Interface Version 5 -- type 'help' for more info");
            assertEquals("state on", in.readLine());
            assertTrue(in.readLine().startsWith("bytecount "));
        }

        void send(String line) throws Exception {
            // Management lines end in CRLF, and flushing sends each one at once.
            out.write(line + "\r\n");
            out.flush();
        }
    }

    /**
     * Installs OpenVpnStandIn before startCommand so that the run talks to it.
     */
    private OpenVpnService startWithStandIn() throws Exception {
        controller = Robolectric.buildService(OpenVpnService.class).create();
        OpenVpnService service = controller.get();
        writeConfig(service);
        OpenVpnStandIn.install(service);
        controller.startCommand(0, 0);
        return service;
    }

    private static File configFile(Context context) {
        // The config lives in the cache directory under CLIENT_CONFIG_FILE, where the service
        // reads it and adds its management lines.
        return new File(context.getCacheDir(), OpenVpnService.CLIENT_CONFIG_FILE);
    }

    private static void writeConfig(Context context) throws Exception {
        // A minimal client config whose remote line the management test expects to survive.
        Files.write(configFile(context).toPath(), Arrays.asList("client", "dev tun", "auth-user-pass", "remote 127.0.0.1 1194 udp"));
    }

    /**
     * The status extras of the collected broadcasts, in arrival order.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : statusBroadcasts) {
            statuses.add(intent.getStringExtra("status"));
        }
        return statuses;
    }

    private Notification stoppedNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notificationManager).getNotification(OpenVpnService.SERVICE_STOPPED_NOTIFICATION_ID);
    }

    private ConnectivityManager connectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Null means no network; the CONNECTIVITY_ACTION broadcast and the idle make the service react
     * now rather than later.
     */
    private void setActiveNetwork(NetworkInfo networkInfo) {
        shadowOf(connectivityManager()).setActiveNetworkInfo(networkInfo);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The service's threads post their broadcasts to the main looper, which runs only when the
     * test idles it.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Fails with a message naming what was awaited if ServiceRunner gives up after
        // TIMEOUT_MILLIS.
        assertTrue("Timed out waiting for " + what, new ServiceRunner().runUntil(TIMEOUT_MILLIS, condition));
    }

}
