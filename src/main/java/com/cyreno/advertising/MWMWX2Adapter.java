/*
 * Adapts the project's own MWX2 SDK to the mediation layer for interstitials: each request loads an
 * MWXInterstitial of the source's zone ID from the ad server (MWXSettings.adServerUrl), with the
 * source's floor sent as postbid info. A loaded ad's facts go into info and its charge price is
 * the adapter's price. An ad that the server marks below its floor is not kept: the request counts
 * as failed here, and the ad is handed to the controller's below-floor module, or reported lost
 * when there is none.
 */
package com.cyreno.advertising;

import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.AdResponse;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MWMWX2Adapter extends MWAdNetAdapter implements MWXInterstitialListener {
	private MWXInterstitial interstitial;
	/** The ad server's id of the last answer. */
	String mwxRequestID;

	@Override
	public void adapterInit(JSONObject params) {
		netName = "MWX2";
		if (zoneID == null) {
			unusable = true;
			controller.logConfigError("zoneid missing source="+sourceName);
			return;
		}
		tdPlacementID = zoneID;
	}

	@Override
	public String getSDKVersion() {
		return MWXSettings.getSDKVersion();
	}

	@Override
	public boolean supportsBidder() {
		return true;
	}

	@Override
	public boolean request() {
		if (interstitial != null) {
			interstitial.cleanup();
		}
		adRequestID = UUID.randomUUID().toString();
		swAdRequestFloor = priceFloor;
		interstitial = new MWXInterstitial(activity, zoneID);
		interstitial.setListener(this);
		if (priceFloor > 0) {
			try {
				interstitial.setPostbidInfo(new JSONObject().put("floor", priceFloor));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		interstitial.load();
		return true;
	}

	@Override
	public boolean isAdReady() {
		return interstitial != null && interstitial.isAdReady();
	}

	@Override
	public double getAdPrice() {
		if (!isAdReady() || info == null || info.chargePrice == null) {
			return 0;
		}
		try {
			return Double.parseDouble(info.chargePrice);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public boolean display() {
		if (!isAdReady()) {
			return false;
		}
		controller.setNoStartStop();
		controller.silenceForDSP(netName, null);
		interstitial.sendWin("", "");
		interstitial.showAd();
		return true;
	}

	@Override
	public void expireCachedAd() {
		if (interstitial == null) {
			return;
		}
		controller.addSWExpirationEvent("interstitial", this, "CACHE_OPTIMIZATION");
		interstitial.sendLoss("");
		interstitial.cleanup();
		interstitial = null;
		adExpired();
	}

	@Override
	public boolean shouldCacheAd(MWXInterstitial ad) {
		return true;
	}

	@Override
	public void onInterstitialLoaded(MWXInterstitial ad) {
		AdResponse response = ad.getAdResponse();
		MWMoPubAdInfo adInfo = new MWMoPubAdInfo();
		adInfo.chargePrice = response.getMTW();
		adInfo.adType = response.getAdType();
		adInfo.adUnit = response.getPlacement() != null ? response.getPlacement() : zoneID;
		mwxRequestID = response.getMWXRequestID();
		adID = response.getCreativeId();
		if (!response.getBelowFloor()) {
			info = adInfo;
			requestSuccess();
			return;
		}
		log("below floor price="+adInfo.chargePrice);
		interstitial = null;
		requestError();
		if (controller.belowFloorModule != null) {
			controller.belowFloorModule.handOffAd(this, ad, adInfo);
		} else {
			ad.sendLoss("");
			ad.cleanup();
		}
	}

	@Override
	public void onInterstitialFailed(MWXInterstitial ad) {
		interstitial = null;
		if (displaying) {
			controller.addSWDisplayErrorEvent("interstitial", this, String.valueOf(ad.getErrorCode()));
			adDismissed();
		} else {
			log("load failed: "+ad.getErrorCode());
			requestError();
		}
	}

	@Override
	public void onInterstitialShow(MWXInterstitial ad) {
	}

	@Override
	public void onInterstitialShown(MWXInterstitial ad) {
	}

	@Override
	public void onInterstitialClicked(MWXInterstitial ad) {
		reportClick();
	}

	@Override
	public void onInterstitialDismissed(MWXInterstitial ad) {
		ad.cleanup();
		interstitial = null;
		adDismissed();
	}

	@Override
	public void onInterstitialExpired(MWXInterstitial ad) {
		controller.addSWExpirationEvent("interstitial", this, "AD_EXPIRATION");
		ad.cleanup();
		interstitial = null;
		adExpired();
	}
}
