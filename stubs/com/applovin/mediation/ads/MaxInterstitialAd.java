/*
 * Stand-in for the AppLovin MAX SDK (not served by any registry): a full-screen ad of one ad unit.
 * loadAd is answered on the main thread from the offer that the run made in StandInMaxNetwork;
 * showAd puts the loaded ad on screen, where the run can click, hide and reward it.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

import maxnetwork.StandInMaxNetwork;

public class MaxInterstitialAd {
    private final String adUnitId;
    private final Map<String, String> extras = new HashMap<>();
    private MaxAdListener listener;
    private MaxAdRequestListener requestListener;
    private MaxAd loaded;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRequestListener(MaxAdRequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public void setExtraParameter(String key, String value) {
        extras.put(key, value);
    }

    public void loadAd() {
        if (requestListener != null) {
            requestListener.onAdRequestStarted(adUnitId);
        }
        StandInMaxNetwork.load(adUnitId, extras, () -> listener, ad -> loaded = ad);
    }

    public boolean isReady() {
        return loaded != null;
    }

    public void showAd() {
        MaxAd ad = loaded;
        loaded = null;
        if (ad == null) {
            listener.onAdDisplayFailed(null, new MaxError("No ad loaded"));
        } else {
            StandInMaxNetwork.shown(ad, listener);
        }
    }

    public void destroy() {
        listener = null;
        loaded = null;
    }
}
