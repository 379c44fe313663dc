// Stand-in for the (obfuscated) ping library: pings a host a number of times on its own
// thread with InetAddress.isReachable, reporting each round and then the end.
package com.d.a;

import com.d.a.a.b;

import java.io.IOException;
import java.net.InetAddress;

public class a_2 {
    public interface a_3 {
        /** Called once when all rounds are done. */
        void a();

        /** Called after each round. */
        void a(b result);
    }

    private final String host;
    private int timeoutMs = 1000;
    private int times = 1;

    private a_2(String host) {
        this.host = host;
    }

    /** A ping of the given host. */
    public static a_2 a(String host) {
        return new a_2(host);
    }

    /** Sets the timeout of each round in milliseconds. */
    public a_2 a(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    /** Sets the number of rounds. */
    public a_2 b(int times) {
        this.times = times;
        return this;
    }

    /** Starts pinging on a new thread. */
    public void a(final a_3 listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < times; i++) {
                        listener.a(pingOnce());
                    }
                } finally {
                    listener.a();
                }
            }
        }, "ping " + host);
        thread.setDaemon(true);
        thread.start();
    }

    private b pingOnce() {
        long start = System.nanoTime();
        boolean reached;
        try {
            reached = InetAddress.getByName(host).isReachable(timeoutMs);
        } catch (IOException e) {
            reached = false;
        }
        return new b(reached, (System.nanoTime() - start) / 1000000f);
    }
}
