// Stand-in for AndroidNetworkTools' PingResult, the result of one ping round.
package com.stealthcopter.networktools.ping;

public class PingResult {
    private final boolean reached;
    private final float millis;

    public PingResult(boolean reached, float millis) {
        this.reached = reached;
        this.millis = millis;
    }

    /** Whether the host answered. */
    public boolean isReachable() {
        return reached;
    }

    /** How long the round took, in milliseconds. */
    public float getTimeTaken() {
        return millis;
    }
}
