/*
 * Stand-in for the AppLovin MAX SDK (not served by any registry): density-independent pixels to pixels.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
