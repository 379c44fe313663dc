// Stand-in for the (obfuscated) ping library's result of one ping round.
package com.d.a.a;

public class b {
    private final boolean reached;
    private final float millis;

    public b(boolean reached, float millis) {
        this.reached = reached;
        this.millis = millis;
    }

    /** Whether the host answered. */
    public boolean a() {
        return reached;
    }

    /** How long the round took, in milliseconds. */
    public float b() {
        return millis;
    }
}
