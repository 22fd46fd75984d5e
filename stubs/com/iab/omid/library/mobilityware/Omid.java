/*
 * Stand-in for the Open Measurement SDK (not served by any registry): called members only.
 */
package com.iab.omid.library.mobilityware;

import android.content.Context;

public final class Omid {
    private static boolean active;

    public static String getVersion() {
        return "stand-in";
    }

    public static void activate(Context context) {
        active = context != null;
    }

    public static boolean isActive() {
        return active;
    }
}
