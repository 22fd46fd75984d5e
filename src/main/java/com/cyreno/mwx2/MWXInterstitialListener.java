/*
 * Callbacks of an MWXInterstitial, from load to dismissal.
 */
package com.cyreno.mwx2;

public interface MWXInterstitialListener {
	/**
	 * Asked when an ad has loaded; false drops it instead of keeping it ready.
	 */
	boolean shouldCacheAd(MWXInterstitial interstitial);

	void onInterstitialLoaded(MWXInterstitial interstitial);

	/**
	 * A load that gave no ad, or a show that could not happen; getErrorCode tells a failed load.
	 */
	void onInterstitialFailed(MWXInterstitial interstitial);

	void onInterstitialShow(MWXInterstitial interstitial);

	void onInterstitialShown(MWXInterstitial interstitial);

	void onInterstitialClicked(MWXInterstitial interstitial);

	void onInterstitialDismissed(MWXInterstitial interstitial);

	void onInterstitialExpired(MWXInterstitial interstitial);
}
