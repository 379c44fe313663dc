/*
 * Models a VPN server with its protocol/port entries and derives latency and quality from ping
 * results. ServerPort turns a port's timeout and percent into a protocol-weighted latency. Server
 * takes the first port of its list, penalizes that value by load, and sorts and grades servers on
 * the result. resetPorts should run after each measurement, because it writes the timeouts and
 * also sorts the ports so that the first one has the lowest adjusted latency.
 */
package net.meldemex.app.vpn.server;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.meldemex.lib.openvpn.PingUtils;

public class Server implements Comparable {
    public enum Protocol {
        UDP,
        TCP,
        DNS,
        FUDP,
        FTCP,
    }

    public enum Quality {
        GOOD,
        NORMAL,
        BAD,
        INVALID,
        CHECKING,
    }

    public String country;
    public String host;
    public int weight = 100;
    public List<ServerPort> ports;
    public int load;
    public int ccMtu;
    public String linkKey;
    public String config;

    public boolean fromApi;
    public boolean checking;
    public boolean blocked;

    /**
     * Maps a latency to a grade from 0 to 5: negative gives 0, below 100 gives 5, and the grade
     * falls to 1 at 1000 or more. For example, 250 gives 4.
     */
    public static int gradeFromLatency(long timeout) {
        if (timeout < 0) {
            return 0;
        } else if (timeout < 100) {
            return 5;
        } else if (timeout < 300) {
            return 4;
        } else if (timeout < 600) {
            return 3;
        } else if (timeout < 1000) {
            return 2;
        } else {
            return 1;
        }
    }

    public static boolean isTcp(Protocol protocol) {
        return protocol == Protocol.TCP || protocol == Protocol.FTCP;
    }

    public static class ServerPort implements Comparable {
        public Protocol protocol;
        public int port;
        public long timeout = 0;
        public int percent = 0;

        public ServerPort(Protocol protocol, int port) {
            this.protocol = protocol;
            this.port = port;
        }

        /**
         * Parses text of the form "protocol:port", with the protocol matched case-insensitively;
         * for example, "ftcp:443" gives FTCP on port 443. Empty input, fewer than two parts or an
         * unknown protocol give null. A non-numeric port throws NumberFormatException, and any
         * parts after the second are ignored.
         */
        public static ServerPort parse(String key) {
            ServerPort sp = null;
            if (! TextUtils.isEmpty(key)) {
                String[] parts = key.split(":");
                if (parts.length >= 2) {
                    String pStr = parts[0];
                    int port = Integer.valueOf(parts[1]);
                    if ("FUDP".equalsIgnoreCase(pStr)) {
                        sp = new ServerPort(Protocol.FUDP, port);
                    } else if ("FTCP".equalsIgnoreCase(pStr)) {
                        sp = new ServerPort(Protocol.FTCP, port);
                    } else if ("UDP".equalsIgnoreCase(pStr)) {
                        sp = new ServerPort(Protocol.UDP, port);
                    } else if ("TCP".equalsIgnoreCase(pStr)) {
                        sp = new ServerPort(Protocol.TCP, port);
                    } else if ("DNS".equalsIgnoreCase(pStr)) {
                        sp = new ServerPort(Protocol.DNS, port);
                    }
                }
            }
            return sp;
        }

        // Latency weighted by protocol; -1 if the port was never measured
        public int getAdjustedLatency() {
            if (timeout <= 0) {
                return -1;
            } else {
                int adjustedLatency = PingUtils.getPingLatency(percent, (int)timeout);
                // Multipliers: UDP and FTCP 1.1, DNS 1.15, TCP 1.2, and FUDP unchanged, so a value
                // of 200 becomes 240 for TCP.
                switch (protocol) {
                    case FTCP:
                        return (int)(adjustedLatency * 1.1);
                    case UDP:
                        return (int)(adjustedLatency * 1.1);
                    case TCP:
                        return (int)(adjustedLatency * 1.2);
                    case DNS:
                        return (int)(adjustedLatency * 1.15);
                    default:
                        return adjustedLatency;
                }
            }
        }

        /**
         * Ascending by adjusted latency, so the -1 of an unmeasured port sorts ahead of any
         * measured port.
         */
        public int compareAdjusted(ServerPort rhs) {
            return Integer.valueOf(getAdjustedLatency()).compareTo(rhs.getAdjustedLatency());
        }

        @Override
        public int compareTo(Object rhs) {
            return compareAdjusted((ServerPort) rhs);
        }

        /**
         * Two ports are equal when protocol and port match; timeout and percent are ignored.
         * PingService relies on this to keep its shared port list free of duplicates.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof ServerPort) {
                ServerPort sp = (ServerPort) o;
                if (this.port == sp.port &&
                    this.protocol.equals(sp.protocol)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return protocol.toString() + ":" + port;
        }
    }

    public int compareLatency(Server server) {
        return Integer.valueOf(getLatency()).compareTo(server.getLatency());
    }

    /**
     * CHECKING takes precedence over any measured value. Otherwise, latency below 0 is INVALID,
     * below 500 is GOOD, below 1000 is NORMAL, and anything higher is BAD.
     */
    public Quality getQuality() {
        Quality quality;
        if (checking) {
            quality = Quality.CHECKING;
        } else {
            int latency = getLatency();
            if (latency < 0) {
                quality = Quality.INVALID;
            } else if (latency < 500) {
                quality = Quality.GOOD;
            } else if (latency < 1000) {
                quality = Quality.NORMAL;
            } else {
                quality = Quality.BAD;
            }
        }
        return quality;
    }

    /**
     * Gives every port the same timeout with percent 100 and re-sorts, so ports.get(0), which
     * getLatency reads, is the port with the lowest adjusted latency.
     */
    public void resetPorts(int latency) {
        if (ports == null || ports.size() == 0) {
            return;
        }

        for (ServerPort port : ports) {
            port.timeout = latency;
            port.percent = 100;
        }
        Collections.sort(ports);
    }

    /**
     * Reads only the first port, so the result depends on the order resetPorts leaves; with no
     * ports it returns -1.
     */
    public int getLatency() {
        if (ports == null || ports.size() == 0) {
            return -1;
        }
        return adjustLatency(ports.get(0).getAdjustedLatency());
    }

    // Penalizes the latency quadratically by the server load percentage
    public int adjustLatency(int speed) {
        if (speed <= 0) {
            return -1;
        } else {
            // Example: load 50 gives a factor of 1.5, so speed 200 becomes 200 × 1.5 × 1.5 = 450.
            double factor = 1 + load / 100.0;
            return (int)(speed * factor * factor);
        }
    }

    /**
     * Returns the raw timeout of the first port, with no protocol or load weighting, or -1 when
     * there are no ports.
     */
    public long getFirstLatency() {
        return ports != null && ports.size() != 0 ? ports.get(0).timeout : -1;
    }

    @Override
    public int compareTo(Object o) {
        return compareLatency((Server) o);
    }

    /**
     * True for GOOD, NORMAL and BAD.
     */
    public boolean isUsable() {
        Quality q = getQuality();
        return q != Quality.CHECKING && q != Quality.INVALID;
    }

    @Override
    public String toString() {
        // Example: country "de" and host "a.example" give "(DE)A.EXAMPLE".
        return String.format(Locale.US, "(%s)%s", country, host).toUpperCase(Locale.US);
    }
}
