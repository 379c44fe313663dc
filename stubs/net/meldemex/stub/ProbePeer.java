/*
 * Stand-in for the VPN servers that PingUtils probes, which can't be had here. It serves ports on
 * 127.0.0.1 and answers only the first step of the handshake: a client reset (first byte 0x38,
 * then the client's 8-byte session id) gets a server reset that echoes that session id. A UDP port
 * takes one packet per datagram; a TCP port takes frames with a 2-byte big-endian length prefix.
 * A port may expect obscured packets (zero padding, then XOR with the key's UTF-8 bytes in turn)
 * and/or DNS-wrapped ones (the packet as the labels of a TXT query), and answers in kind. The
 * encodings are written out here in Java, apart from the app's native ones, so that each checks
 * the other. Each reply waits REPLY_DELAY_MS, as a remote server would, so round trips measure
 * above 0 ms.
 */
package net.meldemex.stub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class ProbePeer implements Closeable {

    public static final int REPLY_DELAY_MS = 20;

    private final List<Closeable> sockets = new ArrayList<>();
    private final Random random = new Random();
    private final long sessionId = random.nextLong();
    private int packetId;

    /**
     * Opens a UDP port on 127.0.0.1 and returns its number. obscureKey null means not obscured.
     */
    public synchronized int udpPort(String obscureKey, boolean dns) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        sockets.add(socket);
        serve(() -> {
            byte[] buf = new byte[2048];
            while (true) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] reply = answer(Arrays.copyOf(buf, in.getLength()), obscureKey, dns);
                if (reply != null)
                    socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            }
        });
        return socket.getLocalPort();
    }

    /**
     * Opens a TCP port on 127.0.0.1 and returns its number. obscureKey null means not obscured.
     */
    public synchronized int tcpPort(String obscureKey) throws IOException {
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        sockets.add(server);
        serve(() -> {
            while (true) {
                Socket client = server.accept();
                synchronized (this) {
                    sockets.add(client);
                }
                serve(() -> {
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    OutputStream out = client.getOutputStream();
                    while (true) {
                        byte[] frame = new byte[in.readUnsignedShort()];
                        in.readFully(frame);
                        byte[] reply = answer(frame, obscureKey, false);
                        if (reply != null) {
                            // length and frame in one write, so they reach the client as one read
                            ByteBuffer framed = ByteBuffer.allocate(2 + reply.length);
                            framed.putShort((short) reply.length).put(reply);
                            out.write(framed.array());
                        }
                    }
                });
            }
        });
        return server.getLocalPort();
    }

    @Override
    public synchronized void close() {
        for (Closeable c : sockets) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
    }

    private interface Loop {
        void run() throws Exception;
    }

    /** Runs a loop on a daemon thread until its socket is closed. */
    private static void serve(Loop loop) {
        Thread t = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception closed) {
                // the socket was closed or the peer went away
            }
        }, "ProbePeer");
        t.setDaemon(true);
        t.start();
    }

    /** Unwraps one packet, and returns the wrapped server reset, or null if it is no client reset. */
    private byte[] answer(byte[] data, String obscureKey, boolean dns) throws InterruptedException {
        byte[] packet = dns ? dnsQueryData(data) : data;
        if (packet == null)
            return null;
        if (obscureKey != null)
            packet = unobscure(packet, obscureKey);
        if (packet.length < 9 || packet[0] != 0x38)
            return null;

        ByteBuffer reset = ByteBuffer.allocate(26);
        reset.put((byte) 0x40); // server reset, key id 0
        reset.putLong(sessionId);
        reset.put((byte) 1); // ack count
        reset.putInt(0); // the acked packet id
        reset.put(packet, 1, 8); // the client's session id, at bytes 14..21
        synchronized (this) {
            reset.putInt(packetId++);
        }
        byte[] reply = reset.array();

        if (obscureKey != null)
            reply = obscure(reply, obscureKey, 1 + random.nextInt(4));
        if (dns)
            reply = dnsAnswer(data, reply);
        Thread.sleep(REPLY_DELAY_MS);
        return reply;
    }

    /** Zero padding before data, then XOR with the key's UTF-8 bytes, cycling from the first. */
    public static byte[] obscure(byte[] data, String key, int padding) {
        byte[] out = new byte[padding + data.length];
        System.arraycopy(data, 0, out, padding, data.length);
        xor(out, key);
        return out;
    }

    /** XORs back and drops the leading zeros that were the padding. */
    public static byte[] unobscure(byte[] data, String key) {
        byte[] plain = data.clone();
        xor(plain, key);
        int start = 0;
        while (start < plain.length && plain[start] == 0)
            start++;
        return Arrays.copyOfRange(plain, start, plain.length);
    }

    private static void xor(byte[] data, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; k.length > 0 && i < data.length; i++)
            data[i] ^= k[i % k.length];
    }

    /**
     * The data a DNS query carries: the label bytes of its first question's name put together.
     * Null if the query is malformed.
     */
    public static byte[] dnsQueryData(byte[] query) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int pos = 12;
        while (pos < query.length && query[pos] != 0) {
            int len = query[pos] & 0xFF;
            if (len > 63 || pos + 1 + len > query.length)
                return null;
            data.write(query, pos + 1, len);
            pos += 1 + len;
        }
        return pos + 5 <= query.length ? data.toByteArray() : null;
    }

    /**
     * A DNS response to query: its id and question echoed, and one TXT answer that carries data
     * in character-strings of up to 255 bytes. The answer's name points back at the question.
     */
    public static byte[] dnsAnswer(byte[] query, byte[] data) {
        int questionEnd = 12;
        while (query[questionEnd] != 0)
            questionEnd += 1 + (query[questionEnd] & 0xFF);
        questionEnd += 5; // the zero label, type and class

        ByteArrayOutputStream txt = new ByteArrayOutputStream();
        for (int done = 0; done < data.length || done == 0; done += 255) {
            int len = Math.min(255, data.length - done);
            txt.write(len);
            txt.write(data, done, len);
        }

        ByteBuffer out = ByteBuffer.allocate(questionEnd + 12 + txt.size());
        out.put(query, 0, 2); // the id
        out.putShort((short) 0x8180); // response, recursion desired and available, no error
        out.putShort((short) 1).putShort((short) 1).putShort((short) 0).putShort((short) 0);
        out.put(query, 12, questionEnd - 12);
        out.putShort((short) 0xC00C); // name: pointer to the question's name
        out.putShort((short) 16).putShort((short) 1).putInt(0).putShort((short) txt.size());
        out.put(txt.toByteArray());
        return out.array();
    }
}
