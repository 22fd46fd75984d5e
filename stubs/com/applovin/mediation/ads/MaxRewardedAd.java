/*
 * Stand-in for the AppLovin MAX SDK (not served by any registry): a rewarded ad of one ad unit,
 * loaded and shown as a MaxInterstitialAd is; the run rewards it through StandInMaxNetwork.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

public class MaxRewardedAd extends MaxInterstitialAd {
    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, activity);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId, activity);
    }
}
