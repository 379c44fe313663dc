// Stand-in for the (obfuscated) Play services task completion listener.
package com.google.android.gms.c;

public interface a_2<T> {
    void a(b<T> task);
}
