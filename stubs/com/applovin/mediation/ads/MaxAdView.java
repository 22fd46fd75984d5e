/*
 * Stand-in for the AppLovin MAX SDK (not served by any registry): a banner view of one ad unit.
 * loadAd is answered on the main thread from the offer that the run made in StandInMaxNetwork; a
 * click on the view is the ad's click.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

import java.util.HashMap;
import java.util.Map;

import maxnetwork.StandInMaxNetwork;

public class MaxAdView extends View {
    private final String adUnitId;
    private final Map<String, String> extras = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAd loaded;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
        setBackgroundColor(Color.DKGRAY);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extras.put(key, value);
    }

    public void loadAd() {
        StandInMaxNetwork.load(adUnitId, extras, () -> listener, ad -> loaded = ad);
    }

    public void stopAutoRefresh() {
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (listener != null && loaded != null) {
            listener.onAdClicked(loaded);
        }
        return true;
    }

    public void destroy() {
        listener = null;
        loaded = null;
    }
}
