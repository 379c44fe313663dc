/*
 * Robolectric tests of account activation, licence levels, the reply fetch, POST retries in
 * HttpsClient and the saved UserInfo record. setUp clears AppSession.userInfo and ReplyThread's
 * lastReplyTime, sets the network country to de, starts the local ApiServer and counts activation
 * broadcasts in activated. activate() then drives ActivateThread until that count grows by one.
 * The server's request counts show how many calls really reached it.
 */
package net.meldemex.app.vpn.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.meldemex.app.vpn.server.AppSession;
import net.meldemex.app.vpn.server.UserInfo;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.lib.io.HttpsClient;
import net.meldemex.lib.io.SecureJsonStore;
import net.meldemex.stub.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer api;
    /**
     * Incremented by the receiver below on the main looper, which only activate() idles.
     */
    private int activated;

    @Before
    public void setUp() throws Exception {
        AppSession.userInfo = null;
        // lastReplyTime is static, so a success in an earlier test would otherwise hold back the
        // first fetch here; reflection resets it to 0.
        Field last = ReplyThread.class.getDeclaredField("lastReplyTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");
        api = new ApiServer(0, new File("src/test/resources/api"));
        api.pointApp(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                activated++;
            }
        }, new IntentFilter(ActivateThread.getActivateAction()));
    }

    @After
    public void tearDown() {
        api.close();
    }

    /** Calls activate until an activation ends with its broadcast. */
    private void activate() throws InterruptedException {
        // Retries every 50 ms, up to 200 times (about ten seconds), and idles the main looper so
        // the broadcast can arrive. Calls made while a run is in progress start nothing new, and
        // the check demands exactly one more broadcast.
        int before = activated;
        for (int i = 0; i < 200 && activated == before; i++) {
            ActivateThread.activate();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(before + 1, activated);
    }

    /**
     * Runs one fetch to completion on its own thread before returning.
     */
    private static void runReplyThread() throws InterruptedException {
        Thread t = new ReplyThread();
        t.start();
        t.join();
    }

    @Test
    public void activationStoresAccountAndLicenceFollowsGrantedTime() throws Exception {
        // With no user info at all, the licence counts as valid at level demo.
        assertTrue(VpnUtils.isLicenseValid());
        assertEquals("demo", VpnUtils.getLicenseLevel());
        ActivateThread.activate();
        activate(); // does not start a second run while the first is under way
        UserInfo stored = UserInfo.load();
        assertEquals(AppSession.userInfo.loginName, stored.loginName);
        // The network ISO de is stored upper-cased.
        assertEquals("DE", stored.deviceCountry);
        // the account server grants no time by itself
        assertFalse(AppSession.userInfo.expiredTimeIsLocal);
        // An account with no granted time is not valid and drops to level free.
        assertFalse(VpnUtils.isLicenseValid());
        assertEquals("free", VpnUtils.getLicenseLevel());

        api.grantSeconds(3600);
        // Clearing the session forces a fresh activation, which keeps the stored login name. Its
        // expiry must fall between start plus 3,590,000 ms and now plus 3,600,000 ms, a ten-second
        // margin around the granted hour.
        AppSession.userInfo = null;
        long start = System.currentTimeMillis();
        activate();
        UserInfo granted = AppSession.userInfo;
        assertEquals(stored.loginName, granted.loginName);
        assertTrue(granted.expiredTime > start + 3590000 && granted.expiredTime <= System.currentTimeMillis() + 3600000);
        assertEquals("vip", VpnUtils.getLicenseLevel());
        assertEquals(granted.expiredTime, UserInfo.load().expiredTime);
        // Two activation requests in all: the extra activate calls made while a run was under way
        // sent none.
        assertEquals(2, api.requestCount("/client/activate"));
    }

    @Test
    public void replyFetchStoresWaitingReplyOnceAndRetriesOnlyAfterFailure() throws Exception {
        activate();
        String password = AppSession.userInfo.loginPassword;
        // A wrong password stores no reply; the second request then succeeding shows that a
        // failure does not start the ten-minute wait.
        AppSession.userInfo.loginPassword = "wrong";
        runReplyThread(); // answered 403
        assertNull(VpnUtils.popReply());
        AppSession.userInfo.loginPassword = password;
        runReplyThread();
        assertEquals(2, api.requestCount("/client/reply"));
        // popReply hands the stored reply out once, then returns null.
        assertEquals("Welcome", VpnUtils.popReply().getString("title"));
        assertNull(VpnUtils.popReply());
        runReplyThread(); // within ten minutes of a success
        assertEquals(2, api.requestCount("/client/reply"));
    }

    @Test
    public void postRetriedAfterABrokenReplyKeepsItsContentType() throws Exception {
        List<String> types = new ArrayList<>();
        // A raw HTTP peer on a loopback port answers two requests in turn and records the
        // Content-Type of each.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket s = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        int length = 0;
                        // Reads header lines up to the blank line; 13 and 15 are the lengths of
                        // the Content-Type: and Content-Length: prefixes.
                        for (String line; !(line = in.readLine()).isEmpty(); ) {
                            if (line.startsWith("Content-Type:"))
                                types.add(line.substring(13).trim());
                            if (line.startsWith("Content-Length:"))
                                length = Integer.parseInt(line.substring(15).trim());
                        }
                        // Consumes the request body before answering.
                        in.read(new char[length]);
                        // the first reply breaks off inside its body, so reading it fails
                        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n" + (i == 0
                                ? "Content-Type: text/plain\r\nTransfer-Encoding: chunked\r\n\r\n9\r\nab"
                                : "Content-Type: application/json\r\nContent-Length: 2\r\n\r\n{}")).getBytes());
                    } catch (IOException ignored) {
                    }
                }
            });
            peer.start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/";
            // The first reply declares a 9-byte chunk but sends two bytes before closing, so the
            // client must send the POST again; the second reply returns {}.
            assertEquals("{}", HttpsClient.create(5000, 2, "UTF-8").postJson(url, new JSONObject()));
            peer.join();
        }
        // Both attempts, the retry included, carry the JSON content type.
        assertEquals(Arrays.asList("application/json; charset=utf-8", "application/json; charset=utf-8"), types);
    }

    @Test
    public void userInfoRecordKeepsLocalExpiryAndRejectsMissingOrBrokenFiles() throws Exception {
        // A missing file and a file that is not a stored JSON record both load as null.
        assertNull(UserInfo.load());
        String path = app.getFilesDir() + "/user_info.dat";
        Files.write(new File(path).toPath(), "broken".getBytes());
        assertNull(UserInfo.load());

        // expired_time 0 beside expired_time_local 5 loads as expiredTime 5 with
        // expiredTimeIsLocal set.
        JSONObject json = new JSONObject().put("device_id", 7).put("login_name", "n").put("login_pwd", "p")
                .put("device_country", "DE").put("remain_bytes", 1).put("remain_seconds", 2)
                .put("expired_time", 0).put("expired_time_local", 5);
        UserInfo.save(UserInfo.fromJson(json));
        UserInfo loaded = UserInfo.load();
        assertTrue(loaded.expiredTimeIsLocal);
        assertEquals("7 n p DE 1 2 5", loaded.deviceId + " " + loaded.loginName + " " + loaded.loginPassword + " "
                + loaded.deviceCountry + " " + loaded.remainBytes + " " + loaded.remainSeconds + " " + loaded.expiredTime);
        // A record saved without login_pwd is rejected as a whole.
        json.remove("login_pwd");
        SecureJsonStore.saveJson(path, json);
        assertNull(UserInfo.load());
    }
}
