/*
 * Adapts the AppLovin MAX SDK to the MWAdNetAdapter framework for interstitial, rewarded and
 * banner ads. adapterInit adds each instance's zone ID to a shared static list, and startNet
 * initializes the SDK once for all instances, applying privacy settings first. request and
 * getBanner load ads, and if the SDK is not ready yet they post a delayed retry task instead. Load
 * results arrive through the MAX listener callbacks, which store price and bidder details and
 * report to the framework through requestSuccess, requestError or the active tier's banner
 * callbacks. Reward and hide callbacks are paired through two flags, so adRewarded runs only after
 * the ad has been hidden, whichever callback comes first.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class MWMAXAdapter extends MWAdNetAdapter implements MaxAdListener, MaxRewardedAdListener, MaxAdRequestListener, MaxAdViewAdListener {

	/**
	 * These flags are static and shared by every MAX instance: initStarted lets startNet's SDK
	 * setup run once, and initialized blocks every load until the SDK init callback fires.
	 */
	private static boolean initStarted, initialized;
	/**
	 * The instance that started the SDK; the SDK init event is reported against it.
	 */
	private static MWAdNetAdapter initInstance;
	/**
	 * Comma-joined zone IDs of every configured instance, e.g. "a", then "a,b". startNet copies
	 * the list into the SDK settings, so only instances whose adapterInit ran before startNet are
	 * included.
	 */
	protected static String adUnitIDs;

	private MaxInterstitialAd interstitialAd;
	private MaxRewardedAd rewardedAd;
	private MaxAdView bannerView, displayView;
	private int bannerErrors;
	private String adNetwork, adDSP;
	/**
	 * Revenue scaled by 1000 in onAdLoaded; reset to 0 before each interstitial or rewarded
	 * request and on a failed load.
	 */
	private double adPrice;
	/**
	 * Whichever of onUserRewarded and onAdHidden comes first sets its flag, and the second
	 * callback then calls adRewarded.
	 */
	private boolean needReward, rewardDismissed;
	/**
	 * refreshing is true from refresh() destroying the old ad until the next load callback, and
	 * makes refresh ignore repeated calls in between.
	 */
	private boolean refreshing, refreshed;

	@Override
	public void adapterInit(JSONObject jo) {
		netName = "MAX";

		// Without a zone ID the adapter marks itself unusable and is not added to adUnitIDs.
		if (zoneID == null) {
			unusable = true;
			controller.logConfigError("zoneid missing source="+sourceName);
			return;
		}
		tdPlacementID = zoneID;
		if (adUnitIDs == null) {
			adUnitIDs = zoneID;
		} else {
			adUnitIDs += ("," + zoneID);
		}
		bannerErrors = 0;
	}

	@Override
	public boolean supportsBidder() {
		return true;
	}

	@Override
	public int supportsRVBidder() {
		return 1;
	}

	@Override
	public boolean supportsBanners() {
		return true;
	}

	@Override
	public boolean supportsPostbidMargins() {
		return true;
	}
	
	public String getSDKVersion() {
		try {
			return AppLovinSdk.VERSION;
		} catch (Throwable t) {
			return "error";
		}
	}

	public void revokeConsent() {
        if (controller.subjectToGDPR) {
			AppLovinPrivacySettings.setHasUserConsent(false, activity);
		}
		AppLovinPrivacySettings.setDoNotSell(true, activity);
	}
	
	/**
	 * True only when declaredClassName is exactly "MWMAXMediationAdapter".
	 */
	public boolean preemptDeadman() {
        if (declaredClassName.equals("MWMAXMediationAdapter"))
        	return true;
        return false;
	}

	/**
	 * The price counts only while an ad is loaded and ready; getRealPrice returns the stored value
	 * either way.
	 */
	public double getAdPrice() {
		if (!isAdReady())
			return 0.0;
		return adPrice;
	}

	public double getRealPrice() {
		return adPrice;
	}

	/**
	 * Joins network and DSP with ":" here but with "-" in bidderName; with no network the bidder
	 * is omitted, but the price is always added.
	 */
	public void addInfoToEvent(HashMap<String, Object> params) {
		if (adNetwork != null) {
			if (adDSP != null)
				params.put("bidder", adNetwork+":"+adDSP);
			else
				params.put("bidder", adNetwork);
		}
		params.put("price", String.valueOf(adPrice));
	}

	public String bidderName() {
		if (adNetwork != null) {
			if (adDSP != null)
				return adNetwork+"-"+adDSP;
			return adNetwork;
		}
		return "";
	}

	public boolean startNet() {
		// Refuses to start while the controller reports AppLovin as active. Later instances get
		// true once any instance has begun init, even if init has not finished.
		if (controller.AppLovinActive) {
			log("AppLovin is active cannot start MAX");
			return false;
		}
		if (initStarted)
			return true;
		initStarted = true;
		
		// sdkInitTime holds the start time until the init callback turns it into elapsed
		// milliseconds.
		sdkStartTime = System.currentTimeMillis();
		sdkInitTime = sdkStartTime;

		initInstance = this;

		AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(netID, activity)
				.setMediationProvider("max")
				.build();
		AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging(false);
		AppLovinSdkSettings settings = AppLovinSdk.getInstance(activity).getSettings();
		settings.setExtraParameter("disable_b2b_ad_unit_ids", adUnitIDs);
		settings.setVerboseLogging(false);
		// GDPR subjects get consent from consentObtained. Everyone else gets consent true, and
		// do-not-sell comes from a four-character CCPA string: only "1YYN" sets it true, any other
		// four-character string sets it false, and null or other lengths leave it unchanged.
		if (controller.subjectToGDPR) {
			if (controller.consentObtained) {
				AppLovinPrivacySettings.setHasUserConsent(true, activity);
			} else {
				AppLovinPrivacySettings.setHasUserConsent(false, activity);
			}
		} else {
			AppLovinPrivacySettings.setHasUserConsent(true, activity);
			String ccpastring = controller.getCCPAPrivacyString();
			if (ccpastring != null && ccpastring.length() == 4) {
				if (ccpastring.equals("1YYN"))
					AppLovinPrivacySettings.setDoNotSell(true, activity);
				else
					AppLovinPrivacySettings.setDoNotSell(false, activity);
			}
		}
		// The SDK calls back later; until then initialized stays false, and request and getBanner
		// retry with delay.
		AppLovinSdk.getInstance(activity).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
			@Override
			public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
				AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging(false);
				initialized = true;
				sdkInitTime = System.currentTimeMillis() - sdkInitTime;
				controller.addSWSDKInitEvent(initInstance, null, netName, getSDKVersion());
				log("MAX sdk initialized");
			}
		});

		return true;
	}


	/**
	 * Floor for bidder interstitials: takes the highest of the controller's bid price, the active
	 * price of each normal tier, the price of a ready fast ad and a positive below-floor module
	 * price. An exception while gathering these keeps the highest found so far.
	 */
	private double getBidFloor() {
		double highest = 0.0; // any higher is our floor
		try {
			highest = controller.getBidPrice();
			if (controller.tiers != null) {
				for (MWAdNetTier tier : controller.tiers) {
					if (!tier.isNormalTier())
						continue;
					double price = tier.getActiveAdPrice();
					if (price > highest)
						highest = price;
				}
			}
			if (controller.fastAd != null && controller.fastAd.isAdReady()) {
				double price = controller.fastAd.getAdPrice();
				if (price > highest)
					highest = price;
			}
			if (controller.belowFloorModule != null) {
				double price = controller.belowFloorModule.getAdPrice();
				if (price > 0.0 && (highest == 0.0 || price > highest))
					highest = price;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		double floor;
		// Example: with priceFloor 2, highest 5 and postBidMargin 10 the floor is 5 + 0.10 * 5 =
		// 5.5, and with no margin it is 5.01. If priceFloor is above highest it is used as is. A
		// positive postbidFloor overrides everything.
		if (priceFloor > highest)
			floor = priceFloor;
		else {
			if (postBidMargin > 0) {
				floor = highest + (((double)postBidMargin / 100) * highest);
			} else
				floor = highest + 0.01;
		}
		 if (postbidFloor > 0)
		 	floor = postbidFloor;
		return floor;
	}
	
	private Runnable GetAdTask = new Runnable() {
		@Override
		public void run() {
			try {
				// Clears any other queued copies of this task, so repeated request() calls before
				// init lead to a single run.
				controller.getHandler().removeCallbacks(GetAdTask);
			} catch (Throwable t) { }
			try {
				// If the SDK is still not initialized the retry reports requestError, and no
				// further retry is scheduled here.
				if (!realRequest())
					requestError();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	};

	private boolean realRequest() {
		if (!initialized) {
			log("not initialized");
			return false;
		}
		// Reset so a pending or failed request does not report the previous ad's price.
		adPrice = 0.0;
		swAdRequestFloor = 0.0;
		if (rewarded) {
			// The rewarded floor comes from the active tier when there is one, else from
			// priceFloor, and is sent as an extra parameter only when positive.
			rewardedAd = MaxRewardedAd.getInstance(zoneID, activity);
			rewardedAd.setListener(this);
			double floor;
			if (activeTier != null)
				floor = activeTier.getRewardedFloorForAdapter(this);
			else
				floor = priceFloor;
			if (floor > 0) {
				swAdRequestFloor = floor;
				rewardedAd.setExtraParameter( "jC7Fp", String.valueOf(floor));
			}
			// With auto retries off, each failure reaches onAdLoadFailed and the framework decides
			// whether to retry.
			rewardedAd.setExtraParameter("disable_auto_retries", "true");
			rewardedAd.loadAd();
		} else {
			// The previous ad, loaded or failed, is destroyed before it is replaced.
			if (interstitialAd != null) {
				interstitialAd.setListener(null);
				interstitialAd.setRequestListener(null);
				interstitialAd.destroy();
			}
			interstitialAd = new MaxInterstitialAd(zoneID, activity);
			interstitialAd.setListener(this);
			interstitialAd.setRequestListener(this);
			// Bidder interstitials use the computed floor and fall back to priceFloor when that
			// floor is not positive.
			if (bidder) {
				double floorPrice = getBidFloor();
				if (floorPrice > 0.0) {
					log("*** MAX floor="+floorPrice);
					swAdRequestFloor = floorPrice;
					interstitialAd.setExtraParameter("jC7Fp", String.valueOf(floorPrice));
				} else if (priceFloor > 0.0) {
					swAdRequestFloor = priceFloor;
					interstitialAd.setExtraParameter("jC7Fp", String.valueOf(priceFloor));
				}
			} else {
				if (priceFloor > 0.0) {
					swAdRequestFloor = priceFloor;
					interstitialAd.setExtraParameter("jC7Fp", String.valueOf(priceFloor));
				}
			}
			interstitialAd.setExtraParameter("disable_auto_retries", "true");
			interstitialAd.loadAd();
		}
		return true;
	}

	/**
	 * Before init this schedules a retry after 3 seconds and returns true, so the caller treats
	 * the request as started.
	 */
	public boolean request() {
		if (!initialized) {
			log("not initialized");
			controller.getHandler().postDelayed(GetAdTask, 3000);
			return true;
		}
		return realRequest();
	}

	/**
	 * Discards the current ad and calls preRequest for the active tier, logging an expiration
	 * event if a ready ad is thrown away. Skipped while a refresh is in flight or when attempts is
	 * below 1.
	 */
	public void refresh() {
		log("refresh");
		if (refreshing)
			return;

		if (attempts < 1) {
			log("no refresh attempts exceeded");
			return;
		}

		if (isAdReady()) {
			if (rewarded) {
				controller.addSWExpirationEvent("rewarded", this, "AD_REFRESH");
			} else {
				controller.addSWExpirationEvent("interstitial", this, "AD_REFRESH");
			}
		}

		refreshed = false;

		if (rewarded) {
			if (rewardedAd != null) {
				try {
					// Listeners are cleared before destroy so the old ad's callbacks cannot reach
					// this adapter after it is replaced.
					rewardedAd.setListener(null);
					rewardedAd.setRequestListener(null);
					rewardedAd.destroy();
					rewardedAd = null;
					refreshing = true;
					preRequest(activeTier);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} else {
				try {
					refreshing = true;
					preRequest(activeTier);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		} else {
			if (interstitialAd != null) {
				try {
					interstitialAd.setListener(null);
					interstitialAd.setRequestListener(null);
					interstitialAd.destroy();
					interstitialAd = null;
					refreshing = true;
					preRequest(activeTier);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} else {
				try {
					refreshing = true;
					preRequest(activeTier);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * False before init, or while the ad object for the current mode is null, as after a failed
	 * load or a refresh.
	 */
	public boolean isAdReady() {
		if (!initialized)
			return false;
		if (rewarded) {
			if (rewardedAd != null)
				return (rewardedAd.isReady());
		} else {
			if (interstitialAd != null)
				return(interstitialAd.isReady());
		}
		return false;
	}

	public boolean display() {
		// Reward flags are reset before each show so state from an earlier show cannot trigger or
		// block a reward.
		needReward = false;
		rewardDismissed = false;
		if (!isAdReady())
			return false;
		controller.setNoStartStop();

		// Sound stays on for rewarded ads or when controller sounds are enabled; otherwise the SDK
		// is muted and silenceForDSP is called.
		if (rewarded || controller.sounds) {
			AppLovinSdk.getInstance(activity).getSettings().setMuted(false);
		} else {
			controller.silenceForDSP(netName, null);
			AppLovinSdk.getInstance(activity).getSettings().setMuted(true);
		}

		if (rewarded)
			rewardedAd.showAd();
		else
			interstitialAd.showAd();
		return true;
	}

	@Override
	public void onAdRequestStarted(String s) {

	}

	@Override
	public void onAdLoaded(MaxAd maxAd) {
        // Revenue is scaled by 1000, e.g. 0.0025 becomes 2.5.
        adPrice = maxAd.getRevenue() * 1000;
		adNetwork = maxAd.getNetworkName();
		adDSP = maxAd.getDspId();
		adID = maxAd.getCreativeId();
		if (adNetwork == null)
			log("onAdLoaded price="+adPrice);
		else
	        log("onAdLoaded price="+adPrice+" adNetwork="+adNetwork);
		// Banner loads are reported to the tier. Interstitial and rewarded loads go to
		// requestSuccess, and the refresh flags mark whether the load came from a refresh.
		if (banners) {
			if (activeTier != null)
				activeTier.bannerLoaded(this);
		} else {
			if (refreshing) {
				swRefresh = true;
				refreshed = true;
				requestInProgress = true;
			} else
				refreshed = false;
			refreshing = false;
			requestSuccess();
		}
	}

	@Override
	public void onAdLoadFailed(String adUnitId, MaxError error) {
		log("onAdLoadFailed:"+error.getMessage());
		if (banners) {
			responseTime = (System.currentTimeMillis() - requestStartTime);
			// Once banner errors exceed attempts the adapter is disabled, e.g. with attempts 2 on
			// the third failure.
			bannerErrors++;
			if (bannerErrors > attempts) {
				disableAdapter();
			}
			if (activeTier != null)
				activeTier.bannerLoadFailed(this);
			try {
				if (bannerView != null) {
					bannerView.setListener(null);
					bannerView.destroy();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// The view is dropped so the next realGetBanner builds a new one.
			bannerView = null;
		} else {
			if (refreshing) {
				swRefresh = true;
				requestInProgress = true;
			}
			refreshed = false;
			refreshing = false;
			// Both ad references are cleared so isAdReady returns false until a new load succeeds.
			interstitialAd = null;
			rewardedAd = null;
			adPrice = 0.0;
			requestError();
		}
	}

	@Override
	public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
		log("onAdDisplayFailed");
		if (banners)
			return;
		if (rewarded)
			controller.addSWDisplayErrorEvent("rewarded", this, error.getMessage());
		else
			controller.addSWDisplayErrorEvent("interstitial", this, error.getMessage());
		// A display failure is handled like a dismissal so the framework can move on.
		adDismissed();
	}

	@Override
	public void onAdDisplayed(MaxAd maxAd) {
	}

	@Override
	public void onAdClicked(MaxAd maxAd) {
		// Banner clicks are reported once per load; realGetBanner resets clicked.
		if (banners) {
			if (!clicked)
				controller.addSWClickEvent("banner", this);
			clicked = true;
		} else
			reportClick();
	}

	@Override
	public void onAdHidden(MaxAd maxAd) {
		if (!banners) {
			// The dismissal is reported before any reward.
			adDismissed();
			if (rewarded) {
				if (needReward) {
					needReward = false;
					adRewarded();
				} else
					rewardDismissed = true;
			}
		}
	}

	public void onRewardedVideoStarted(MaxAd ignored) { }

	public void onRewardedVideoCompleted(MaxAd ignored) { }

	@Override
	public void onAdExpanded(MaxAd maxAd) {

	}

	@Override
	public void onAdCollapsed(MaxAd maxAd) {

	}

	@Override
	public void onUserRewarded(final MaxAd maxAd, final MaxReward maxReward) {
		if (rewarded) {
			if (rewardDismissed) {
				rewardDismissed = false;
				adRewarded();
			} else
				needReward = true;
		}
	}

	@Override
	public boolean doesNotifyOfReward() {
		return true;
	}

	@Override
	public View getBannerView() {
		// Records the display time and keeps the view; clearBanner sends a display event only when
		// a view has been handed out this way.
		displayTime = System.currentTimeMillis();
		displayView = bannerView;
		return displayView;
	}

	@Override
	public double getBannerPrice() {
		return adPrice;
	}
	
	private Runnable GetBannerTask = new Runnable() {
		@Override
		public void run() {
			try {
				controller.getHandler().removeCallbacks(GetBannerTask);
			} catch (Throwable t) { }
			try {
				// If the SDK is still not initialized the retry reports the banner failed to the
				// tier, and no further retry is scheduled here.
				if (!realGetBanner() && activeTier != null)
					activeTier.bannerLoadFailed(MWMAXAdapter.this);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	};

	private boolean realGetBanner() {
		try {
			log("realGetBanner");
			if (!initialized) {
				log("not initialized");
				return false;
			}
			clicked = false;

			// The first call builds the view; later calls reload the existing one.
			if (bannerView == null) {

				bannerView = new MaxAdView(zoneID, activity);
				bannerView.setExtraParameter("disable_precache", "true");
				if (priceFloor > 0.0) {
					bannerView.setExtraParameter("jC7Fp", String.valueOf(priceFloor));
				}
				bannerView.setListener(this);

				// Stretch to the width of the screen for banners to be fully functional
				int height = AppLovinSdkUtils.dpToPx(activity, controller.isTablet() ? 90 : 50);
				bannerView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						height));

				bannerView.setExtraParameter("disable_auto_retries", "true");
				bannerView.loadAd();

				// Auto-refresh is stopped after the first load, so further loads happen only
				// through getBanner.
				bannerView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
				bannerView.stopAutoRefresh();
			} else
				bannerView.loadAd();

		} catch (Throwable t) {
			log("Exception in realGetBanner");
			t.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean getBanner(Activity act) {
		try {
			if (!initialized) {
				log("not initialized");
				// Banners retry after 2 seconds when the SDK is not initialized yet.
				controller.getHandler().postDelayed(GetBannerTask, 2000);
				return true;
			}
			return realGetBanner();
		} catch (Throwable t) {
			log("Exception in getBanner");
			t.printStackTrace();
			return false;
		}
	}

	@Override
	public void clearBanner() {
		try {
			log("clearBanner");
			// A display event is sent only if getBannerView has handed out a view since the last
			// clear.
			if (displayView != null) {
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
				displayView = null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			displayView = null;
		}
	}
}
