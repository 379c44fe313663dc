// Stand-in for the no-op that replaced the app's calls into the ad and analytics SDKs.
package com;

public class Pinkamena {
    public static void DianePie() {
    }
}
