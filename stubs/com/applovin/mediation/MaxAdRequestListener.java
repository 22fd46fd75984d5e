/*
 * Stand-in for the AppLovin MAX SDK (not served by any registry): told when a request starts.
 */
package com.applovin.mediation;

public interface MaxAdRequestListener {
    void onAdRequestStarted(String adUnitId);
}
