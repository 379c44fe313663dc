// Stand-in for the (obfuscated) Firebase remote config settings and their builder.
package com.google.firebase.a;

public class e {
    private final boolean developerMode;

    private e(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public static class a_2 {
        private boolean developerMode;

        /** Sets developer mode. */
        public a_2 a(boolean developerMode) {
            this.developerMode = developerMode;
            return this;
        }

        /** Builds the settings. */
        public e a() {
            return new e(developerMode);
        }
    }
}
