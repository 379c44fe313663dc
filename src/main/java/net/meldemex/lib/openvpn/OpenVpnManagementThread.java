/*
 * run() follows one fixed sequence. It reports STARTING, opens a listening socket on a free
 * loopback port, rewrites the shared client config, reports STARTTED and waits for OpenVPN to
 * connect. It then turns on state and byte-count notifications and answers lines until the
 * connection ends, and its finally block always closes everything and reports DISCONNECTED.
 * disconnect() may cut in at any step from another thread. The stopped flag, checked under the
 * lock at each hand-off, makes sure a socket created after that point is closed instead of kept.
 * NEED-OK answers fill the VpnService.Builder until OPENTUN turns it into the tunnel.
 */
package net.meldemex.lib.openvpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import net.meldemex.lib.openvpn.OpenVpnService.VpnStatus;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives OpenVPN through its management interface. The thread listens on a free loopback port,
 * points the client config at it, and OpenVPN, started by the service once STARTTED is reported,
 * connects back as a management client. Everything OpenVPN reports on that connection is turned
 * into status reports for the listener, and everything it asks for (the username and password,
 * the tunnel settings) is answered from what the service holds.
 */
class OpenVpnManagementThread extends Thread {

    /**
     * Both calls are made on this thread. onError carries the status the failure leaves behind,
     * and onStatus then still receives the final DISCONNECTED.
     */
    public interface ManagementListener {

        void onStatus(VpnStatus vpnStatus);

        void onError(VpnStatus vpnStatus, String message);

    }

    /**
     * OpenVPN connects to the management port right after it starts, so a minute without a
     * connection means it never came up.
     */
    private static final int ACCEPT_TIMEOUT_MILLIS = 60 * 1000;
    /**
     * With 1, OpenVPN sends a BYTECOUNT line about once a second, so traffic broadcasts come at
     * that pace.
     */
    private static final int BYTECOUNT_INTERVAL_SECONDS = 1;
    private static final String MANAGEMENT_HOST = "127.0.0.1";
    /**
     * The directives this thread adds to the client config; lines starting with them left over
     * from an earlier session are dropped first, so the config never names a stale port.
     */
    private static final String[] MANAGEMENT_DIRECTIVES = {
            "management", "management-client", "management-query-passwords"
    };

    private final OpenVpnService service;
    /**
     * The builder collects addresses, routes and DNS entries from the NEED-OK requests. Only
     * OPENTUN calls establish on it.
     */
    private final VpnService.Builder vpnBuilder;
    private final ManagementListener listener;

    // The sockets, the writer and the tunnel are shared with disconnect(), which may run on
    // another thread; this lock guards them and every write to OpenVPN.
    private final Object lock = new Object();
    private ServerSocket serverSocket;
    private Socket socket;
    private Writer writer;
    private ParcelFileDescriptor tunInterface;
    /**
     * This is set once by disconnect and never cleared.
     */
    private boolean stopped;

    // Only touched on this thread.
    private boolean disconnectedReported;
    /**
     * Both start at 0, so the first traffic broadcast carries the full counts.
     */
    private long lastBytesIn;
    private long lastBytesOut;

    public OpenVpnManagementThread(OpenVpnService service, VpnService.Builder vpnBuilder, ManagementListener listener) {
        super("OpenVpnManagementThread");
        this.service = service;
        this.vpnBuilder = vpnBuilder;
        this.listener = listener;
    }

    @Override
    public void run() {
        report(VpnStatus.STARTING);
        try {
            // Port 0 lets the system pick a free port, the backlog is 1, and the socket is bound
            // to the loopback address only, so just local clients can connect.
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(MANAGEMENT_HOST));
            synchronized (lock) {
                // If disconnect ran before this socket was stored, the socket is closed here. The
                // finally block still reports DISCONNECTED.
                if (stopped) {
                    closeQuietly(server);
                    return;
                }
                serverSocket = server;
            }
            // The file is written before STARTTED is reported, so OpenVPN never reads it without
            // the new port.
            writeManagementConfig(server.getLocalPort());
            // The service starts OpenVPN on this report, so the config must be complete by now.
            report(VpnStatus.STARTTED);

            // After a minute with no connection, accept throws SocketTimeoutException, which is
            // caught below.
            server.setSoTimeout(ACCEPT_TIMEOUT_MILLIS);
            Socket client = server.accept();
            synchronized (lock) {
                // Only one OpenVPN talks to this thread, so the listening socket goes at once.
                closeQuietly(serverSocket);
                serverSocket = null;
                if (stopped) {
                    closeQuietly(client);
                    return;
                }
                socket = client;
                writer = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
            }
            // "state on" turns on the STATE notifications that handleState maps, and "bytecount"
            // turns on the counts that handleByteCount turns into broadcasts.
            send("state on");
            send("bytecount " + BYTECOUNT_INTERVAL_SECONDS);

            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            String line;
            // Reading ends when OpenVPN closes the connection or disconnect() closes the socket.
            while ((line = reader.readLine()) != null) {
                handleLine(line);
            }
        } catch (SocketTimeoutException e) {
            // A timeout is reported through onError, and the finally block then adds the plain
            // DISCONNECTED status.
            listener.onError(VpnStatus.DISCONNECTED, "OpenVPN did not connect to the management interface");
        } catch (IOException e) {
            // A socket closed by disconnect() throws here too; that is the normal way out.
            if (!isStopped()) {
                listener.onError(VpnStatus.DISCONNECTED, "Management interface failed: " + e.getMessage());
            }
        } finally {
            // If an EXITING state already reported DISCONNECTED, report drops this second one.
            closeAll();
            report(VpnStatus.DISCONNECTED);
        }
    }

    /**
     * Asks OpenVPN to exit and closes the management sockets. It may be called from any thread,
     * including this one from inside the listener, and any number of times.
     */
    public void disconnect() {
        // The test and the set happen under one lock, so only the first caller sends SIGTERM and
        // closes the sockets.
        synchronized (lock) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        // Before OpenVPN has connected, writer is null and nothing is sent. closeAll then closes
        // the listening socket, accept throws, and run exits without an error because stopped is
        // set.
        send("signal SIGTERM");
        closeAll();
    }

    private boolean isStopped() {
        synchronized (lock) {
            return stopped;
        }
    }

    /**
     * DISCONNECTED is reported once, whether it comes from OpenVPN's EXITING state or from the
     * connection ending, since the service shuts down on it.
     */
    private void report(VpnStatus status) {
        // The flag is read and set only on this thread, since run and the handlers it calls are
        // the only callers.
        if (status == VpnStatus.DISCONNECTED) {
            if (disconnectedReported) {
                return;
            }
            disconnectedReported = true;
        }
        listener.onStatus(status);
    }

    /**
     * The method reads the whole config, keeps every line except earlier management directives,
     * appends the three current ones and writes the file back. A missing file throws IOException,
     * which run reports as a management interface failure.
     */
    private void writeManagementConfig(int port) throws IOException {
        File configFile = new File(service.getCacheDir(), OpenVpnService.CLIENT_CONFIG_FILE);
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(configFile), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!isManagementDirective(line)) {
                    lines.add(line);
                }
            }
        } finally {
            closeQuietly(reader);
        }
        // OpenVPN connects to this address as a client, and asks for the username and password
        // over that connection instead of on its console.
        lines.add("management " + MANAGEMENT_HOST + " " + port);
        lines.add("management-client");
        lines.add("management-query-passwords");

        // The file is rewritten in place with the same UTF-8 encoding that MainActivity uses to
        // write it.
        Writer configWriter = new OutputStreamWriter(new FileOutputStream(configFile), "UTF-8");
        try {
            for (String line : lines) {
                configWriter.write(line);
                configWriter.write('\n');
            }
        } finally {
            configWriter.close();
        }
    }

    private static boolean isManagementDirective(String line) {
        // Only the first whitespace-separated word is compared, and the whole word must match. An
        // indented "management" line is therefore dropped, while "management-hold" and blank lines
        // are kept.
        String[] words = line.trim().split("\\s+");
        for (String directive : MANAGEMENT_DIRECTIVES) {
            if (words[0].equals(directive)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lines are dispatched by their prefix, and each handler receives the text after that prefix.
     */
    private void handleLine(String line) {
        if (OpenVpnService.isDebug()) {
            Log.v(OpenVpnService.TAG, "management:" + line);
        }
        if (line.startsWith(">STATE:")) {
            handleState(line.substring(">STATE:".length()));
        } else if (line.startsWith(">PASSWORD:")) {
            handlePassword(line.substring(">PASSWORD:".length()));
        } else if (line.startsWith(">BYTECOUNT:")) {
            handleByteCount(line.substring(">BYTECOUNT:".length()));
        } else if (line.startsWith(">NEED-OK:")) {
            handleNeedOk(line.substring(">NEED-OK:".length()));
        } else if (line.startsWith(">HOLD:")) {
            // Only a config that asks for a hold gets here; there is nothing to wait for.
            send("hold release");
        } else if (line.startsWith(">FATAL:")) {
            Log.w(OpenVpnService.TAG, "OpenVPN fatal error:" + line.substring(">FATAL:".length()));
        }
        // Command replies (SUCCESS:, ERROR:) and the other notifications need no answer.
    }

    /**
     * A state line reads {@code time,STATE,description,local IP,remote address,...}; only the
     * state name matters here.
     */
    private void handleState(String text) {
        // Passing -1 keeps trailing empty fields. For "time,CONNECTED,SUCCESS,..." fields[1] is
        // CONNECTED, which is reported as VpnStatus.CONNECTED.
        String[] fields = text.split(",", -1);
        if (fields.length < 2) {
            return;
        }
        VpnStatus status = statusOf(fields[1]);
        if (status != null) {
            report(status);
        }
    }

    /**
     * States not listed here return null, and handleState ignores them.
     */
    static VpnStatus statusOf(String state) {
        if (state.equals("CONNECTING") || state.equals("WAIT") || state.equals("RESOLVE")
                || state.equals("TCP_CONNECT")) {
            return VpnStatus.CONNECTING;
        } else if (state.equals("AUTH") || state.equals("GET_CONFIG")) {
            return VpnStatus.AUTHING;
        } else if (state.equals("ASSIGN_IP") || state.equals("ADD_ROUTES")) {
            return VpnStatus.SETTING;
        } else if (state.equals("CONNECTED")) {
            return VpnStatus.CONNECTED;
        } else if (state.equals("RECONNECTING")) {
            return VpnStatus.RECONNECTING;
        } else if (state.equals("EXITING")) {
            // OpenVPN's EXITING counts as DISCONNECTED, and the once-only rule in report keeps the
            // finally block from repeating it.
            return VpnStatus.DISCONNECTED;
        }
        return null;
    }

    private void handlePassword(String text) {
        if (text.startsWith("Verification Failed")) {
            // A verification failure is only passed on as AUTH_FAILED; stopping the connection is
            // left to the listener.
            listener.onError(VpnStatus.AUTH_FAILED, text);
        } else if (text.startsWith("Need 'Auth'")) {
            // The credentials come from the static fields that MainActivity.startVpn sets before
            // the service starts. Password requests other than Auth get no answer here.
            send("username \"Auth\" " + quote(OpenVpnService._vpnAccount));
            send("password \"Auth\" " + quote(OpenVpnService._vpnPassword));
        }
    }

    /**
     * OpenVPN parses management commands like its config file: a double-quoted argument may hold
     * spaces, and a backslash or a double quote inside it is escaped with a backslash.
     */
    static String quote(String value) {
        if (value == null) {
            value = "";
        }
        // Backslashes are escaped first; in the other order, the backslash added before a quote
        // would be doubled again. For example, a"b\c becomes "a\"b\\c". A null value becomes "".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void handleByteCount(String text) {
        // The text is "in,out" totals. For example, totals of 1000,200 followed by 1500,260
        // broadcast 500 in and 60 out.
        int comma = text.indexOf(',');
        if (comma < 0) {
            return;
        }
        long in;
        long out;
        try {
            in = Long.parseLong(text.substring(0, comma).trim());
            out = Long.parseLong(text.substring(comma + 1).trim());
        } catch (NumberFormatException e) {
            // A line that does not parse leaves the previous totals unchanged, so the next delta
            // also covers the bytes it missed.
            return;
        }
        Intent intent = new Intent(OpenVpnService.BROADCAST_SERVICE_TRAFFIC);
        // OpenVPN counts from the start of the connection; the broadcast carries what was added.
        intent.putExtra("in", in - lastBytesIn);
        intent.putExtra("out", out - lastBytesOut);
        lastBytesIn = in;
        lastBytesOut = out;
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    /**
     * A request reads {@code Need 'NAME' confirmation MSG:message} and is answered with
     * {@code needok 'NAME' ok} or {@code needok 'NAME' cancel}.
     */
    private void handleNeedOk(String text) {
        // The name is the text between the first two single quotes. Without them, no answer is
        // sent.
        int start = text.indexOf('\'');
        int end = text.indexOf('\'', start + 1);
        if (start < 0 || end < 0) {
            return;
        }
        String name = text.substring(start + 1, end);
        int msgStart = text.indexOf("MSG:");
        String message = msgStart >= 0 ? text.substring(msgStart + "MSG:".length()).trim() : "";
        String answer;
        try {
            // A malformed request, such as a missing field or a number that does not parse, throws
            // a RuntimeException and is answered with cancel, so OpenVPN always receives an
            // answer.
            answer = answerNeed(name, message);
        } catch (RuntimeException e) {
            Log.w(OpenVpnService.TAG, "Failed to handle " + name + " " + message + ": " + e);
            answer = "cancel";
        }
        send("needok '" + name + "' " + answer);
    }

    private String answerNeed(String name, String message) {
        // An empty message still yields one empty element, so args[0] exists.
        String[] args = message.split("\\s+");
        if (name.equals("PROTECTFD")) {
            // OpenVPN hands the socket over as ancillary data, which only a unix socket carries;
            // over this TCP connection the plainest form is a descriptor number in the message.
            int fd = lastNumber(args);
            // A number that does not parse gives -1 and is cancelled without calling
            // protectSocket.
            return fd >= 0 && OpenVpnService.protectSocket(fd) ? "ok" : "cancel";
        } else if (name.equals("IFCONFIG")) {
            // local netmask-or-peer mtu topology; only the subnet topology gives a netmask.
            boolean subnet = args.length < 4 || args[3].equals("subnet");
            vpnBuilder.addAddress(args[0], subnet ? prefixLength(args[1]) : 32);
            if (args.length > 2) {
                vpnBuilder.setMtu(Integer.parseInt(args[2]));
            }
        } else if (name.equals("IFCONFIG6")) {
            // IPv6 values arrive as address/prefix; for example, address/64 is added with prefix
            // 64.
            String[] address = args[0].split("/");
            vpnBuilder.addAddress(address[0], Integer.parseInt(address[1]));
        } else if (name.equals("ROUTE")) {
            vpnBuilder.addRoute(args[0], prefixLength(args[1]));
        } else if (name.equals("ROUTE6")) {
            String[] route = args[0].split("/");
            vpnBuilder.addRoute(route[0], Integer.parseInt(route[1]));
        } else if (name.equals("DNSSERVER") || name.equals("DNS6SERVER")) {
            vpnBuilder.addDnsServer(args[0]);
        } else if (name.equals("DNSDOMAIN")) {
            vpnBuilder.addSearchDomain(args[0]);
        } else if (name.equals("PERSIST_TUN_ACTION")) {
            // A new tunnel is always built before the old one goes.
            return "OPEN_BEFORE_CLOSE";
        } else if (name.equals("OPENTUN")) {
            synchronized (lock) {
                if (tunInterface == null && !stopped) {
                    tunInterface = vpnBuilder.establish();
                }
                return tunInterface != null ? "ok" : "cancel";
            }
        }
        // Builder requests and any name not handled above are answered with ok.
        return "ok";
    }

    private static int lastNumber(String[] args) {
        try {
            // The last word is used, so a descriptor number at the end of the message is found
            // whatever text comes before it.
            return Integer.parseInt(args[args.length - 1]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 255.255.255.0 becomes 24.
     */
    private static int prefixLength(String netmask) {
        int length = 0;
        for (String part : netmask.split("\\.")) {
            length += Integer.bitCount(Integer.parseInt(part) & 0xFF);
        }
        return length;
    }

    private void send(String command) {
        synchronized (lock) {
            // Commands sent before OpenVPN connects or after closeAll are dropped. A failed write
            // is only logged.
            if (writer == null) {
                return;
            }
            try {
                writer.write(command);
                writer.write('\n');
                writer.flush();
            } catch (IOException e) {
                Log.w(OpenVpnService.TAG, "Failed to send management command:" + e);
            }
        }
    }

    /**
     * The fields are taken and cleared under the lock, but closed outside it, so a slow close does
     * not hold up send or disconnect. A second call finds only nulls.
     */
    private void closeAll() {
        ServerSocket server;
        Socket client;
        ParcelFileDescriptor tun;
        synchronized (lock) {
            server = serverSocket;
            client = socket;
            tun = tunInterface;
            serverSocket = null;
            socket = null;
            writer = null;
            tunInterface = null;
        }
        closeQuietly(server);
        if (client != null) {
            // Ending the output first lets a command sent just before reach OpenVPN.
            try {
                client.shutdownOutput();
            } catch (IOException e) {
                // Already closed by the other side.
            }
            closeQuietly(client);
        }
        // Closing the tunnel descriptor here removes the VPN interface whichever way the session
        // ended.
        closeQuietly(tun);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing left to do with it.
            }
        }
    }

}
