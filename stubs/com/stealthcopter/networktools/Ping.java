// Stand-in for AndroidNetworkTools' Ping: pings a host a number of times on its own
// thread with InetAddress.isReachable, reporting each round and then the end.
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;

import java.io.IOException;
import java.net.InetAddress;

public class Ping {
    public interface PingListener {
        /** Called once when all rounds are done. */
        void onFinished();

        /** Called after each round. */
        void onResult(PingResult result);
    }

    private final String host;
    private int timeoutMs = 1000;
    private int times = 1;

    private Ping(String host) {
        this.host = host;
    }

    /** A ping of the given host. */
    public static Ping onAddress(String host) {
        return new Ping(host);
    }

    /** Sets the timeout of each round in milliseconds. */
    public Ping setTimeOutMillis(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    /** Sets the number of rounds. */
    public Ping setTimes(int times) {
        this.times = times;
        return this;
    }

    /** Starts pinging on a new thread. */
    public void doPing(final PingListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < times; i++) {
                        listener.onResult(pingOnce());
                    }
                } finally {
                    listener.onFinished();
                }
            }
        }, "ping " + host);
        thread.setDaemon(true);
        thread.start();
    }

    private PingResult pingOnce() {
        long start = System.nanoTime();
        boolean reached;
        try {
            // Only isReachable is used here; the library first runs the system ping command and
            // falls back to isReachable.
            reached = InetAddress.getByName(host).isReachable(timeoutMs);
        } catch (IOException e) {
            reached = false;
        }
        return new PingResult(reached, (System.nanoTime() - start) / 1000000f);
    }
}
