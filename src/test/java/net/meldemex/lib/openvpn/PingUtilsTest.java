/*
 * Checks PingUtils under Robolectric: one test pings loopback UDP and TCP ports, keyed and plain,
 * and reads back the broadcasts it sends; the others reach its private packet helpers by
 * reflection to check each encoding against its inverse, and check the latency formula.
 */
package net.meldemex.lib.openvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import net.meldemex.stub.ProbePeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PingUtilsTest {

    /** Calls one of PingUtils' private static natives. */
    private static byte[] call(String name, Object... args) throws Exception {
        // Parameter types come from the argument count alone: one argument means (byte[]), two
        // mean (byte[], String); a null receiver works because the methods are static.
        Class<?>[] types = args.length == 1 ? new Class<?>[] {byte[].class} : new Class<?>[] {byte[].class, String.class};
        Method m = PingUtils.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return (byte[]) m.invoke(null, args);
    }

    /**
     * Relays one connection to a TCP port, and sends each reply on in two parts with a pause
     * between, so that the client reads the reply in two.
     */
    private static int splittingRelay(int port) throws IOException {
        // The socket is bound to a free loopback port before that port is returned, so the client
        // can connect before accept runs.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread relay = new Thread(() -> {
            try (ServerSocket s = server; Socket client = s.accept();
                    Socket peer = new Socket(InetAddress.getLoopbackAddress(), port)) {
                // Disables Nagle's algorithm so the three-byte first part goes out as its own
                // segment instead of being joined to the rest.
                client.setTcpNoDelay(true);
                new Thread(() -> {
                    try {
                        client.getInputStream().transferTo(peer.getOutputStream());
                    } catch (IOException closed) {
                    }
                }).start();
                byte[] buf = new byte[2048];
                // Each reply goes out as bytes 0 to 2, a 30 ms pause, then the rest; a read of
                // three bytes or fewer, end of stream included, ends the relay.
                for (int n; (n = peer.getInputStream().read(buf)) > 3; ) {
                    client.getOutputStream().write(buf, 0, 3);
                    Thread.sleep(30);
                    client.getOutputStream().write(buf, 3, n - 3);
                }
            } catch (Exception closed) {
            }
        });
        relay.setDaemon(true);
        relay.start();
        return server.getLocalPort();
    }

    @Test
    public void pingsEveryPortAndReportsTheHostsBest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int silent;
        try (DatagramSocket s = new DatagramSocket()) {
            silent = s.getLocalPort(); // bound and closed: nothing listens there
        }
        int[] answering = new int[4];
        try (ProbePeer peer = new ProbePeer()) {
            PingUtils.PingHost host = new PingUtils.PingHost("127.0.0.1");
            answering[0] = peer.udpPort(null, false);
            answering[1] = peer.udpPort("k3y", true);
            answering[2] = peer.tcpPort("k3y");
            answering[3] = splittingRelay(peer.tcpPort(null));
            host.addUdpPort(answering[0], null, false);
            host.addUdpPort(answering[1], "k3y", true);
            host.addTcpPort(answering[2], "k3y");
            host.addTcpPort(answering[3], null);
            host.addUdpPort(silent, null, false);
            PingUtils ping = new PingUtils(app);
            ping.addHost(host);
            // The ProbePeer closes as soon as startPing returns, so the checks below hold only if
            // every ping finishes inside that call.
            ping.startPing();
        }

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Map<Integer, Intent> portDone = new HashMap<>();
        Intent hostDone = null;
        for (Intent i : sent) {
            // A later broadcast for the same port, or a later PING_HOST_DONE, replaces the earlier
            // one; a missing status reads as 0.
            int status = i.getIntExtra("status", 0);
            if (status == PingUtils.PING_PORT_DONE)
                portDone.put(i.getIntExtra("port", 0), i);
            else if (status == PingUtils.PING_HOST_DONE)
                hostDone = i;
        }
        assertEquals(PingUtils.PING_FINISH, sent.get(sent.size() - 1).getIntExtra("status", 0));
        int best = Integer.MAX_VALUE;
        for (int port : answering) {
            // A port with no PORT_DONE broadcast fails here with a NullPointerException.
            assertEquals("port " + port, 100, portDone.get(port).getIntExtra("success", -1));
            int ms = portDone.get(port).getIntExtra("ping", -1);
            assertTrue("port " + port + " ping " + ms, ms >= ProbePeer.REPLY_DELAY_MS);
            best = Math.min(best, ms);
        }
        assertEquals(0, portDone.get(silent).getIntExtra("success", -1));
        assertEquals(100, hostDone.getIntExtra("success", -1));
        // The host reports the lowest of its port pings and full success, even though the silent
        // port failed.
        assertEquals(best, hostDone.getIntExtra("ping", -1));
    }

    @Test
    public void obscureOutIsUndoneByObscureIn() throws Exception {
        byte[] packet = PingUtils.createRawPacket(0x0102030405060708L).array();
        byte[] out = call("obscureOut", packet, "k3y");
        // the padding is zero bytes, so the key itself shows first
        assertEquals('k', out[0]);
        assertTrue(out.length > packet.length);
        byte[] in = call("obscureIn", out, "k3y");
        int start = 0;
        // Strips the zero padding left in front, which assumes the packet's own first byte is not
        // zero.
        while (in[start] == 0)
            start++;
        assertArrayEquals(packet, Arrays.copyOfRange(in, start, in.length));
    }

    @Test
    public void encodeDnsIsUndoneByDecodeDnsOfTheAnswer() throws Exception {
        byte[] packet = new byte[200]; // four labels, with zero and 0xC0 bytes among the data
        // Seed 7 makes the data the same on every run; 0 and 0xC0 are the bytes a DNS name parser
        // reads as end of name and as a compression pointer.
        new Random(7).nextBytes(packet);
        packet[0] = 0;
        packet[63] = (byte) 0xC0;
        byte[] query = call("encodeDns", packet);
        assertArrayEquals(packet, ProbePeer.dnsQueryData(query));
        byte[] answer = ProbePeer.dnsAnswer(query, packet);
        assertArrayEquals(packet, call("decodeDns", answer));
        // An answer one byte short must decode to an empty array, not to partial data.
        assertEquals(0, call("decodeDns", Arrays.copyOf(answer, answer.length - 1)).length);
    }

    @Test
    public void pingLatencyScalesTwiceByLoss() {
        // The values fit success percent first and ping ms second: 20 percent loss scales 100 ms
        // by 1.2 twice, giving 144; full success leaves 50 ms unchanged, and zero in either
        // argument gives -1.
        assertEquals(144, PingUtils.getPingLatency(80, 100));
        assertEquals(50, PingUtils.getPingLatency(100, 50));
        assertEquals(-1, PingUtils.getPingLatency(0, 100));
        assertEquals(-1, PingUtils.getPingLatency(100, 0));
    }
}
