/*
 * Stand-in for the AppLovin MAX SDK (not served by any registry): an ad on offer and loaded, with
 * what the adapter reads of it.
 */
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;
    private final double revenue;
    private final String networkName;

    public MaxAd(String adUnitId, double revenue, String networkName) {
        this.adUnitId = adUnitId;
        this.revenue = revenue;
        this.networkName = networkName;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getDspId() {
        return null;
    }

    public String getCreativeId() {
        return networkName + "-" + adUnitId;
    }
}
