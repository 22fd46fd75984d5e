/*
 * A tier of the mediation layer: the sources of one tier entry of the configuration, each holding
 * its adapter, and an optional backfill. A normal tier is a waterfall: startRequests asks its
 * sources in order and stops at the first that has an ad ready or a request under way; a source
 * that fails passes the turn to the next one, and after the sources the backfill is asked in order
 * unless noBackfillOnError. display shows the first ready source, and a banner goes on screen as
 * it loads, until clearBanner takes it off. The session and daily caps stop requests and displays;
 * the day's displays are kept in shared preferences under the tier's name.
 */
package com.cyreno.advertising;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetTier {
	protected final MWAdNetController controller;
	protected final JSONObject config;
	/** "N" for a normal tier, "B" for a bidder tier. */
	protected String select;
	protected ArrayList<MWTierSource> sources = new ArrayList<>();
	protected ArrayList<MWAdNetAdapter> backfill;
	protected MWAdNetAdapter currentAdapter, lastLookAdapter, lastSourceDisplayed;
	protected int postBidWaitCount;
	protected boolean requestInProgress;
	protected int displays, sessionCap, dailyCap, savedDailyDisplays;
	protected long lastAdTime;
	protected boolean selectedByBackfill, noBackfillOnError;
	protected int backfillPosition = -1;
	/** The kind of ad the tier's sources give. */
	protected boolean rewarded, banners;
	/** The banner view the tier last put on screen, or refreshed there. */
	protected View bannerView;

	public MWAdNetTier(MWAdNetController controller, JSONObject config) {
		this.controller = controller;
		this.config = config;
		select = config.optString("select", "N");
		sessionCap = config.optInt("sessionCap");
		dailyCap = config.optInt("dailyCap");
		noBackfillOnError = config.optBoolean("noBackfillOnError");
		for (MWAdNetAdapter adapter : adapters("sources")) {
			sources.add(new MWTierSource(adapter));
			rewarded |= adapter.rewarded;
			banners |= adapter.banners;
		}
		if (config.has("backfill")) {
			backfill = adapters("backfill");
		}
		for (MWAdNetAdapter adapter : order()) {
			if (!adapter.tiers.contains(this)) {
				adapter.tiers.add(this);
			}
			if (adapter.lastLook != 0) {
				lastLookAdapter = adapter;
			}
		}
		String saved = prefs().getString(dailyKey(), "");
		if (saved.startsWith(today())) {
			savedDailyDisplays = Integer.parseInt(saved.substring(today().length()));
		}
	}

	private ArrayList<MWAdNetAdapter> adapters(String key) {
		ArrayList<MWAdNetAdapter> list = new ArrayList<>();
		JSONArray entries = config.optJSONArray(key);
		for (int i = 0; entries != null && i < entries.length(); i++) {
			MWAdNetAdapter adapter = controller.getAdapter(entries.optJSONObject(i));
			if (adapter != null) {
				list.add(adapter);
			}
		}
		return list;
	}

	/** The sources' adapters in order, then the backfill. */
	private ArrayList<MWAdNetAdapter> order() {
		ArrayList<MWAdNetAdapter> order = new ArrayList<>();
		for (MWTierSource source : sources) {
			order.add(source.adapter);
		}
		if (backfill != null) {
			order.addAll(backfill);
		}
		return order;
	}

	private MWAdNetAdapter firstReady() {
		for (MWAdNetAdapter adapter : order()) {
			if (adapter.enabled && adapter.isAdReady()) {
				return adapter;
			}
		}
		return null;
	}

	protected boolean capped() {
		return (sessionCap > 0 && displays >= sessionCap) || (dailyCap > 0 && displays + savedDailyDisplays >= dailyCap);
	}

	private SharedPreferences prefs() {
		return controller.activity.getSharedPreferences("MWAdNet", Context.MODE_PRIVATE);
	}

	private String dailyKey() {
		return "dailyDisplays." + config.optString("name", select);
	}

	private static String today() {
		return new SimpleDateFormat("yyyyMMdd:", Locale.US).format(new Date());
	}

	void updateDailyDisplays() {
		prefs().edit().putString(dailyKey(), today() + (savedDailyDisplays + displays)).apply();
	}

	public boolean isNormalTier() {
		return "N".equals(select);
	}

	/** The price of the ad the tier would show now; 0 when it has none or is at its cap. */
	public double getActiveAdPrice() {
		return capped() ? 0 : getAdPrice();
	}

	protected double getAdPrice() {
		MWAdNetAdapter adapter = firstReady();
		return adapter == null ? 0 : adapter.getAdPrice();
	}

	public double getRewardedFloorForAdapter(MWAdNetAdapter adapter) {
		return adapter.priceFloor;
	}

	public boolean startRequests() {
		log("startRequests");
		if (capped()) {
			return false;
		}
		selectedByBackfill = false;
		backfillPosition = -1;
		return requestFrom(0);
	}

	private boolean requestFrom(int position) {
		ArrayList<MWAdNetAdapter> order = order();
		int end = noBackfillOnError ? sources.size() : order.size();
		for (int i = position; i < end; i++) {
			MWAdNetAdapter adapter = order.get(i);
			if (!adapter.enabled) {
				continue;
			}
			selectedByBackfill = i >= sources.size();
			backfillPosition = selectedByBackfill ? i - sources.size() : -1;
			if (adapter.isAdReady() || adapter.requestInProgress) {
				return requestInProgress = adapter.requestInProgress;
			}
			if (adapter.preRequest(this)) {
				return requestInProgress = true;
			}
		}
		return requestInProgress = false;
	}

	void requestSuccess(MWAdNetAdapter adpt) {
		log("requestSuccess source=" + adpt.sourceName + " price=" + adpt.getAdPrice());
		currentAdapter = adpt;
		requestInProgress = false;
	}

	protected void requestError(MWAdNetAdapter adpt) {
		log("requestError source=" + adpt.sourceName);
		requestFrom(order().indexOf(adpt) + 1);
	}

	public void adExpired(MWAdNetAdapter adpt) {
		log("Ad expired");
		if (currentAdapter == adpt) {
			currentAdapter = null;
		}
		startRequests();
	}

	protected void removeAdapter(MWAdNetAdapter adapter) {
		log(adapter.sourceName + " removed");
		for (int i = sources.size() - 1; i >= 0; i--) {
			if (sources.get(i).adapter == adapter) {
				sources.remove(i);
			}
		}
		if (backfill != null) {
			backfill.remove(adapter);
		}
	}

	public boolean display() {
		lastSourceDisplayed = null;
		MWAdNetAdapter adapter = firstReady();
		if (capped() || adapter == null || !adapter.preDisplay(this)) {
			return false;
		}
		currentAdapter = null;
		lastSourceDisplayed = adapter;
		lastAdTime = SystemClock.uptimeMillis();
		displays++;
		if (dailyCap > 0) {
			updateDailyDisplays();
		}
		controller.incNextSlot(rewarded ? MWAdNetController.AdTypes.REWARDED : MWAdNetController.AdTypes.INTERSTITIAL);
		return true;
	}

	/** Puts the loaded banner on screen in the game's activity, once; a reload refreshes it in place. */
	public void bannerLoaded(MWAdNetAdapter adapter) {
		log("bannerLoaded source=" + adapter.sourceName);
		adapter.requestInProgress = false;
		currentAdapter = adapter;
		View view = bannerView = adapter.getBannerView();
		if (view != null && view.getParent() == null) {
			controller.activity.addContentView(view, view.getLayoutParams());
		}
		controller.incNextSlot(MWAdNetController.AdTypes.BANNER);
	}

	/** Takes the banner off screen, and its adapter records the display; startRequests brings the next one. */
	public void clearBanner() {
		if (bannerView != null && bannerView.getParent() != null) {
			((ViewGroup) bannerView.getParent()).removeView(bannerView);
			currentAdapter.clearBanner();
		}
	}

	public void bannerLoadFailed(MWAdNetAdapter adapter) {
		adapter.requestInProgress = false;
		requestError(adapter);
	}

	protected void log(String message) {
		controller.log(config.optString("name", select) + ": " + message);
	}
}
