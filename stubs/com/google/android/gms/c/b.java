// Stand-in for the (obfuscated) Play services task; it is complete as soon as it is made.
package com.google.android.gms.c;

public class b<T> {
    private final boolean success;

    public b(boolean success) {
        this.success = success;
    }

    /** Whether the task succeeded. */
    public boolean a() {
        return success;
    }

    /** Adds a completion listener; the task is already complete, so it is called at once. */
    public void a(a_2<T> listener) {
        listener.a(this);
    }
}
