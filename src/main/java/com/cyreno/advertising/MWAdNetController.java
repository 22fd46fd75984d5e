/*
 * The mediation layer's start. Built from the game's activity and a JSON configuration, it reads
 * the consent flags and options, makes the adapter of each source entry by class name (one adapter
 * a source name, shared by the tiers that list it), sets its fields from the entry and calls
 * adapterInit, builds the tiers, starts each adapter's network once every adapter is initialized,
 * and then starts each tier's requests. displayAd shows the best ready ad of the interstitial
 * tiers and the below-floor module, or of the rewarded tiers; banners show as they load, until
 * clearBanners takes them off and requestBanners asks for the next. revokeConsent tells each
 * adapter that the game took its consent back. What the adapters report is recorded in events and
 * logged.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWAdNetController {
	public enum AdTypes { INTERSTITIAL, REWARDED, BANNER }

	private static final String TAG = "MWAdNet";

	public final Activity activity;
	public boolean subjectToGDPR, consentObtained, sounds, mwxReduceCache, testMode;
	/** Set while the AppLovin SDK runs outside MAX; MAX does not start then. */
	public boolean AppLovinActive;
	/** Set when an ad is shown, so that the game ignores the stop and start that the ad's screen causes. */
	public boolean noStartStop;
	/** The interstitial tiers in the configuration's order; the rewarded and banner tiers are kept apart. */
	public final ArrayList<MWAdNetTier> tiers = new ArrayList<>();
	public final ArrayList<MWAdNetTier> rewardedTiers = new ArrayList<>();
	public final ArrayList<MWAdNetTier> bannerTiers = new ArrayList<>();
	/** An ad kept outside the tiers for a quick show; no configuration names one yet. */
	public MWAdNetAdapter fastAd;
	public MWAdNetBelowFloor belowFloorModule;
	/** Every event recorded, oldest first: "event" names it, the rest is what it was given. */
	public final ArrayList<HashMap<String, Object>> events = new ArrayList<>();
	/** The next ad slot of each ad type, counted up as ads are shown. */
	public final int[] nextSlot = new int[AdTypes.values().length];
	private final LinkedHashMap<String, MWAdNetAdapter> adapters = new LinkedHashMap<>();
	private final String ccpaString;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public MWAdNetController(Activity activity, JSONObject config) throws JSONException {
		this.activity = activity;
		subjectToGDPR = config.optBoolean("subjectToGDPR");
		consentObtained = config.optBoolean("consentObtained");
		ccpaString = config.optString("ccpa", null);
		sounds = config.optBoolean("sounds");
		mwxReduceCache = config.optBoolean("mwxReduceCache");
		testMode = config.optBoolean("testMode");
		if (config.has("belowFloor")) {
			belowFloorModule = new MWAdNetBelowFloor(this, config.getJSONObject("belowFloor"), testMode);
		}
		ArrayList<MWAdNetTier> built = new ArrayList<>();
		JSONArray tierEntries = config.getJSONArray("tiers");
		for (int i = 0; i < tierEntries.length(); i++) {
			MWAdNetTier tier = new MWAdNetTier(this, tierEntries.getJSONObject(i));
			// A tier selected "B" is a bidder tier over the same adapters, which then bid.
			if (tier.select.equals("B")) {
				MWAdNetBidderTier.cleanupAdapters(tier);
				MWAdNetBidderTier bidderTier = new MWAdNetBidderTier(tier);
				for (int a = 0; bidderTier.otherSources != null && a < bidderTier.otherSources.size(); a++) {
					bidderTier.otherSources.get(a).bidder = true;
				}
				tier = bidderTier;
			}
			built.add(tier);
			(tier.banners ? bannerTiers : tier.rewarded ? rewardedTiers : tiers).add(tier);
		}
		for (MWAdNetAdapter adapter : adapters.values()) {
			if (adapter.unusable || !adapter.startNet()) {
				adapter.disableAdapter();
			}
		}
		for (MWAdNetTier tier : built) {
			tier.startRequests();
		}
	}

	/**
	 * The adapter of a source entry: made by its class name on first sight, with its fields set from
	 * the entry, or null (a configuration error) when the class cannot be made.
	 */
	MWAdNetAdapter getAdapter(JSONObject entry) {
		String name = entry.optString("source");
		MWAdNetAdapter adapter = adapters.get(name);
		if (adapter != null) {
			return adapter;
		}
		String className = entry.optString("class");
		try {
			adapter = (MWAdNetAdapter) Class.forName(getClass().getPackage().getName() + "." + className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			logConfigError("no adapter class " + className + " source=" + name);
			return null;
		}
		adapter.declaredClassName = className;
		adapter.sourceName = name;
		adapter.controller = this;
		adapter.activity = activity;
		adapter.adapterParams = entry;
		adapter.testMode = testMode;
		adapter.zoneID = entry.optString("zoneid", null);
		adapter.netID = entry.optString("netid", null);
		adapter.priceFloorString = entry.optString("floor", "0");
		adapter.priceFloor = entry.optDouble("floor", 0);
		adapter.postBidMargin = entry.optInt("postBidMargin");
		adapter.postbidFloor = entry.optDouble("postbidFloor", 0);
		adapter.postBidDelay = entry.optInt("postBidDelay");
		adapter.lastLook = entry.optInt("lastLook");
		adapter.refreshOpt = entry.optInt("refresh");
		adapter.attempts = entry.optInt("attempts", 1);
		adapter.rewarded = entry.optBoolean("rewarded");
		adapter.banners = entry.optBoolean("banners");
		adapter.adapterInit(entry);
		adapters.put(name, adapter);
		return adapter;
	}

	/**
	 * Shows the ready interstitial, or rewarded ad, of the tier that offers the highest price, or the
	 * below-floor module's interstitial when it offers more; false when none is ready.
	 */
	public boolean displayAd(boolean rewarded) {
		MWAdNetTier best = null;
		double bestPrice = 0;
		for (MWAdNetTier tier : rewarded ? rewardedTiers : tiers) {
			double price = tier.getActiveAdPrice();
			if (price > bestPrice) {
				best = tier;
				bestPrice = price;
			}
		}
		if (!rewarded && belowFloorModule != null && belowFloorModule.getAdPrice() > bestPrice) {
			return belowFloorModule.preDisplay(null);
		}
		return best != null && best.display();
	}

	/** The game took its consent back: every adapter's network is told. */
	public void revokeConsent() {
		consentObtained = false;
		for (MWAdNetAdapter adapter : adapters.values()) {
			adapter.revokeConsent();
		}
	}

	/** Takes the banners off screen, each display recorded by its adapter. */
	public void clearBanners() {
		for (MWAdNetTier tier : bannerTiers) {
			tier.clearBanner();
		}
	}

	/** The banner tiers request again; each next banner goes on screen as it loads. */
	public void requestBanners() {
		for (MWAdNetTier tier : bannerTiers) {
			tier.startRequests();
		}
	}

	/** The best price in hand among the bidder tiers; a new bid must beat it. */
	public double getBidPrice() {
		double price = 0;
		for (MWAdNetTier tier : tiers) {
			if (!tier.isNormalTier()) {
				price = Math.max(price, tier.getAdPrice());
			}
		}
		return price;
	}

	public String getCCPAPrivacyString() {
		return ccpaString;
	}

	public Handler getHandler() {
		return handler;
	}

	public boolean isTablet() {
		return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public void setNoStartStop() {
		noStartStop = true;
	}

	public void silenceForDSP(String netName, String reason) {
		log("silenced for " + netName + (reason == null ? "" : " " + reason));
	}

	public void incNextSlot(AdTypes type) {
		nextSlot[type.ordinal()]++;
	}

	public void bidderRequestsFinished() {
		log("bidder requests finished");
	}

	/**
	 * Records an event of the given name for the adapter, with the key and value pairs that follow,
	 * and logs it.
	 */
	HashMap<String, Object> addSWEvent(String event, String adType, MWAdNetAdapter adapter, Object... keysAndValues) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("event", event);
		params.put("type", adType);
		if (adapter != null) {
			params.put("source", adapter.sourceName);
			params.put("network", adapter.netName);
			adapter.addInfoToSWEvent(params, testMode);
		}
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			params.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		events.add(params);
		log(event + " " + params);
		return params;
	}

	public void addSWRequestEvent(boolean timeout, String adType, MWAdNetAdapter adapter) {
		addSWEvent("request", adType, adapter, "price", adapter.getAdPrice(), "floor", adapter.priceFloorString,
				"requestFloor", adapter.swAdRequestFloor, "refresh", adapter.swRefresh, "timeout", timeout, "responseTime", adapter.responseTime);
	}

	public void addSWSDKInitEvent(MWAdNetAdapter adapter, String error, String netName, String version) {
		addSWEvent("sdkInit", null, adapter, "sdk", netName, "version", version, "error", error, "initTime", adapter.sdkInitTime);
	}

	public void addSWClickEvent(String adType, MWAdNetAdapter adapter) {
		addSWEvent("click", adType, adapter);
	}

	public void addSWDisplayErrorEvent(String adType, MWAdNetAdapter adapter, String error) {
		addSWEvent("displayError", adType, adapter, "error", error);
	}

	public void addSWExpirationEvent(String adType, MWAdNetAdapter adapter, String reason) {
		addSWEvent("expiration", adType, adapter, "reason", reason, "price", adapter.getAdPrice());
	}

	/** Records an ad's display when it has left the screen: how long it stayed, whether it was clicked, and the network's facts of it. */
	public void adDisplayEvent(MWAdNetAdapter adapter) {
		HashMap<String, Object> info = new HashMap<>();
		adapter.addInfoToEvent(info);
		addSWEvent("display", adapter.adType(), adapter, "time", adapter.dismissTime - adapter.displayTime, "clicked", adapter.clicked, "info", info);
	}

	public void log(String message) {
		Log.d(TAG, message);
	}

	public void logConfigError(String message) {
		Log.e(TAG, "configuration error: " + message);
	}

	public void logCriticalError(String message, Throwable e) {
		Log.e(TAG, message, e);
	}
}
