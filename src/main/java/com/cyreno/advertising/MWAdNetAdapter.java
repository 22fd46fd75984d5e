/*
 * The base of every ad network adapter of the mediation layer. The controller makes an adapter by
 * class name from a source entry of the configuration, sets its fields from that entry, and calls
 * adapterInit and startNet. A tier calls preRequest, which records the request and calls request()
 * (getBanner for banners); the network answers through requestSuccess or requestError, which pass
 * the result to the active tier and record a request event with the controller. preDisplay shows
 * the ad through display(), and the network reports what follows through reportClick, adDismissed,
 * adRewarded and adExpired. The defaults here are those of a network that offers nothing.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class MWAdNetAdapter {
	public String netName, netID, zoneID, sourceName, declaredClassName, tdPlacementID;
	public Activity activity;
	public MWAdNetController controller;
	/** The tier that last requested or showed this adapter; it hears the results. */
	public MWAdNetTier activeTier;
	public JSONObject adapterParams;
	public boolean testMode;
	/** Set by adapterInit when the source's configuration cannot be used; the controller then disables it. */
	public boolean unusable;
	public boolean enabled = true;
	public boolean bidder, rewarded, banners, belowFloor;
	public double priceFloor;
	public String priceFloorString;
	/** Percent above the highest price in hand that a post-bid floor adds. */
	public int postBidMargin;
	/** A fixed post-bid floor; when positive it overrides the computed one. */
	public double postbidFloor;
	/** Milliseconds a post-bid source waits after its tier's other requests before it asks. */
	public int postBidDelay;
	/** True while a post-bid request waits for its delay. */
	public boolean postBidSet;
	/** Not 0 for a source that gets the last look, after every other source of its tier has been asked. */
	public int lastLook;
	/** Above 0 when a ready ad may be thrown away and requested again. */
	public int refreshOpt;
	public int attempts;
	public boolean requestInProgress, refreshing, justDisplayed, displaying, dismissed, clicked;
	public MWMoPubAdInfo info;
	public String adID, adRequestID;
	/** The floor the last request sent, and whether it came from a refresh; both go into the request event. */
	public double swAdRequestFloor;
	public boolean swRefresh;
	public long sdkStartTime, sdkInitTime, requestStartTime, responseTime, displayTime, dismissTime;
	/** The tiers that list this adapter. */
	final ArrayList<MWAdNetTier> tiers = new ArrayList<>();

	public void adapterInit(JSONObject params) {
	}

	public boolean startNet() {
		return true;
	}

	public String getSDKVersion() {
		return "";
	}

	public boolean supportsBidder() {
		return false;
	}

	public int supportsRVBidder() {
		return 0;
	}

	public boolean supportsBanners() {
		return false;
	}

	public boolean supportsPostbidMargins() {
		return false;
	}

	public boolean doesNotifyOfReward() {
		return false;
	}

	/**
	 * Starts loading an ad; false when no request could be made.
	 */
	public boolean request() {
		return false;
	}

	/**
	 * Throws the ready ad away and requests a new one.
	 */
	public void refresh() {
		preRequest(activeTier);
	}

	public boolean isAdReady() {
		return false;
	}

	public boolean display() {
		return false;
	}

	public double getAdPrice() {
		return 0;
	}

	public double getRealPrice() {
		return getAdPrice();
	}

	/**
	 * The best price this adapter holds; with readyOnly, only an ad that is ready counts.
	 */
	public double getHighest(boolean readyOnly) {
		return readyOnly ? getAdPrice() : getRealPrice();
	}

	public String bidderName() {
		return "";
	}

	public String addomain() {
		return null;
	}

	public void addInfoToEvent(HashMap<String, Object> params) {
	}

	public void addInfoToSWEvent(HashMap<String, Object> params, boolean testMode) {
	}

	public boolean getBanner(Activity act) {
		return false;
	}

	public View getBannerView() {
		return null;
	}

	public double getBannerPrice() {
		return 0;
	}

	public void clearBanner() {
	}

	/**
	 * The game took its consent back; the networks that keep consent override it.
	 */
	public void revokeConsent() {
	}

	/**
	 * Drops a ready ad that is not worth keeping; the networks that can do so override it.
	 */
	public void expireCachedAd() {
	}

	String adType() {
		return banners ? "banner" : rewarded ? "rewarded" : "interstitial";
	}

	/**
	 * Requests an ad for the tier; true while the request is under way. A post-bid source is asked
	 * only after postBidDelay, so that the tier's other sources have bid by then.
	 */
	public boolean preRequest(final MWAdNetTier tier) {
		activeTier = tier;
		justDisplayed = false;
		if (postBidDelay > 0 && tier != null) {
			postBidSet = true;
			tier.postBidWaitCount++;
			controller.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					postBidSet = false;
					tier.postBidWaitCount--;
					askNetwork();
				}
			}, postBidDelay);
			return requestInProgress = true;
		}
		return askNetwork();
	}

	private boolean askNetwork() {
		requestStartTime = System.currentTimeMillis();
		requestInProgress = true;
		if (!(banners ? getBanner(activity) : request())) {
			requestInProgress = false;
		}
		return requestInProgress;
	}

	public void requestSuccess() {
		requestDone(true);
	}

	public void requestError() {
		requestDone(false);
	}

	private void requestDone(boolean success) {
		responseTime = System.currentTimeMillis() - requestStartTime;
		requestInProgress = false;
		if (activeTier != null) {
			if (success) {
				activeTier.requestSuccess(this);
			} else {
				activeTier.requestError(this);
			}
		}
		controller.addSWRequestEvent(false, adType(), this);
		swRefresh = false;
	}

	public boolean preDisplay(MWAdNetTier tier) {
		activeTier = tier;
		clicked = false;
		displayTime = System.currentTimeMillis();
		displaying = justDisplayed = true;
		if (!display()) {
			displaying = justDisplayed = false;
		}
		return displaying;
	}

	public void reportClick() {
		clicked = true;
		controller.addSWClickEvent(adType(), this);
	}

	/**
	 * The ad left the screen: the display event is recorded and the tier requests its next ad.
	 */
	public void adDismissed() {
		displaying = false;
		dismissed = true;
		dismissTime = System.currentTimeMillis();
		controller.adDisplayEvent(this);
		if (activeTier != null) {
			activeTier.startRequests();
		}
	}

	public void adRewarded() {
		controller.addSWEvent("reward", adType(), this);
	}

	public void adExpired() {
		log("ad expired");
		if (activeTier != null) {
			activeTier.adExpired(this);
		}
	}

	/**
	 * Takes the adapter out of use and out of its tiers.
	 */
	public void disableAdapter() {
		log("disabled");
		enabled = false;
		for (MWAdNetTier tier : new ArrayList<>(tiers)) {
			tier.removeAdapter(this);
		}
		tiers.clear();
	}

	public void removeTier(MWAdNetTier tier) {
		tiers.remove(tier);
		if (activeTier == tier) {
			activeTier = null;
		}
	}

	public void log(String message) {
		controller.log(sourceName + ": " + message);
	}
}
