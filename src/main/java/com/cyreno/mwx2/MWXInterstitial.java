/*
 * A full-screen MWX2 ad. load asks the ad server through DefaultRequestHandler, by GET, or by POST
 * when bidder entries are given. A filled answer becomes the ready ad until it is shown or its
 * ttl runs out; showAd puts its HTML in a full-screen dialog and fires the impression tracker, a
 * link followed in it is a click, and closing the dialog dismisses the ad. An ad that is not ready,
 * or whose activity is finishing or destroyed, is not shown: its listener hears of the failure.
 * sendWin and sendLoss fire the answer's win and loss URLs.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyreno.mwx2.internal.AdRequestUrlBuilder;
import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.AdResponseHandler;
import com.cyreno.mwx2.internal.DefaultRequestHandler;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.util.HttpUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil.AdType;

import java.util.ArrayList;

import org.json.JSONObject;

public class MWXInterstitial implements AdResponseHandler {

	private final Activity activity;
	private final String adUnitId;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MWXInterstitialListener listener;
	private AdResponse response;
	private MWXErrorCode errorCode;
	private boolean ready;
	private Dialog dialog;
	private JSONObject postbidInfo;

	private final Runnable expire = new Runnable() {
		@Override
		public void run() {
			// The listener hears of the expiry while the ad is still ready, so that it can price it.
			if (listener != null) {
				listener.onInterstitialExpired(MWXInterstitial.this);
			}
			ready = false;
		}
	};

	public MWXInterstitial(Activity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
	}

	public void setListener(MWXInterstitialListener listener) {
		this.listener = listener;
	}

	/**
	 * Postbid facts, such as the floor, that the next load sends to the ad server by POST.
	 */
	public void setPostbidInfo(JSONObject postbidInfo) {
		this.postbidInfo = postbidInfo;
	}

	public void load() {
		load(null);
	}

	public void load(ArrayList<MWXBidderInfo> bidderInfo) {
		DefaultRequestHandler requestHandler = new DefaultRequestHandler(new AdRequestUrlBuilder(), this, AdType.MWX_INTERSTITIAL);
		requestHandler.setBidderInfo(bidderInfo);
		requestHandler.setPostbidInfo(postbidInfo);
		requestHandler.makeRequest(new RequestData(activity, adUnitId, AdType.MWX_INTERSTITIAL, bidderInfo != null || postbidInfo != null));
	}

	@Override
	public void handleResponse(AdResponse response) {
		errorCode = response.getErrorCode();
		if (errorCode != null) {
			if (listener != null) {
				listener.onInterstitialFailed(this);
			}
			return;
		}
		if (listener != null && !listener.shouldCacheAd(this)) {
			cleanup();
			return;
		}
		this.response = response;
		ready = true;
		handler.removeCallbacks(expire);
		if (response.getMWXTTL() > 0) {
			handler.postDelayed(expire, response.getMWXTTL());
		}
		if (listener != null) {
			listener.onInterstitialLoaded(this);
		}
	}

	public MWXErrorCode getErrorCode() {
		return errorCode;
	}

	public AdResponse getAdResponse() {
		return response;
	}

	public boolean isAdReady() {
		return ready;
	}

	public void showAd() {
		// An ad cannot go on screen in an activity that is finishing or destroyed.
		boolean showable = ready && !activity.isFinishing() && !activity.isDestroyed();
		ready = false;
		handler.removeCallbacks(expire);
		if (!showable) {
			if (listener != null) {
				listener.onInterstitialFailed(this);
			}
			return;
		}
		if (listener != null) {
			listener.onInterstitialShow(this);
		}
		WebView webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				MWXContextualParamsUtil.recordClick(AdType.MWX_INTERSTITIAL);
				HttpUtil.fire(response.getClickTrackingUrl());
				if (listener != null) {
					listener.onInterstitialClicked(MWXInterstitial.this);
				}
				MWXBrowser.open(activity, request.getUrl().toString());
				return true;
			}
		});
		webView.loadDataWithBaseURL(response.getUrl(), response.getResponse(), "text/html", "utf-8", null);
		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(webView);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (listener != null) {
					listener.onInterstitialDismissed(MWXInterstitial.this);
				}
			}
		});
		dialog.show();
		MWXContextualParamsUtil.recordImpression(AdType.MWX_INTERSTITIAL);
		HttpUtil.fire(response.getImpressionTrackingUrl());
		if (listener != null) {
			listener.onInterstitialShown(this);
		}
	}

	public void sendWin(String secondPrice, String secondBidder) {
		if (response != null) {
			HttpUtil.fire(response.getnurl());
		}
	}

	public void sendLoss(String reason) {
		if (response != null) {
			HttpUtil.fire(response.getlurl());
		}
	}

	public void cleanup() {
		listener = null;
		ready = false;
		handler.removeCallbacks(expire);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
