/*
 * Declares the two native calls that start and stop OpenVPN inside the app's process. It keeps no
 * state of its own.
 */
package net.meldemex.lib.openvpn;

/**
 * Entry points of the in-process OpenVPN build. OpenVpnClientThread calls them only in native
 * mode; otherwise OpenVPN runs as an external process and these are never reached. The library
 * that implements them is not loaded here, so a call without it throws UnsatisfiedLinkError,
 * which the client thread catches.
 */
class NativeUtils {

    /**
     * The private constructor leaves the class as a holder of static calls only.
     */
    private NativeUtils() {
    }

    /**
     * Runs OpenVPN with the given command line arguments and returns once it has exited.
     */
    static native void runVpnThread(String[] args);

    /**
     * Asks a running OpenVPN started by runVpnThread to stop.
     */
    static native void abortVpnThread();

}
