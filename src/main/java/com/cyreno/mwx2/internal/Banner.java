/*
 * The view that hosts an MWX2 banner. load asks the ad server for an MWX_BANNER ad; a filled answer
 * goes to an MraidBannerViewController, which loads its HTML into an MraidView and puts it in this
 * view once loaded. The loaded banner starts its OM display session and records its impression,
 * and a click records the click; every controller event is passed on to the listener, and a load
 * that the server does not fill reports onFailed with no controller.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.mraid.MraidBannerListener;
import com.cyreno.mwx2.internal.mraid.MraidBannerViewController;
import com.cyreno.mwx2.internal.mraid.MraidView;
import com.cyreno.mwx2.internal.mraid.MraidViewController;
import com.cyreno.mwx2.internal.util.HttpUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil.AdType;

public class Banner extends FrameLayout implements AdResponseHandler, MraidBannerListener {

	private final Activity activity;
	private final String adUnitId;
	private MraidBannerListener listener;
	private AdResponse response;
	private MraidBannerViewController controller;
	private MWX2OMManager omManager;

	public Banner(Activity activity, String adUnitId) {
		super(activity);
		this.activity = activity;
		this.adUnitId = adUnitId;
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * getResources().getDisplayMetrics().density)));
	}

	public void setListener(MraidBannerListener listener) {
		this.listener = listener;
	}

	public void load() {
		new DefaultRequestHandler(new AdRequestUrlBuilder(), this, AdType.MWX_BANNER)
				.makeRequest(new RequestData(activity, adUnitId, AdType.MWX_BANNER, false));
	}

	@Override
	public void handleResponse(AdResponse response) {
		if (response.getErrorCode() != null) {
			onFailed(null);
			return;
		}
		this.response = response;
		omManager = new MWX2OMManager(activity);
		omManager.setOmEnabled(response.isOMEnabled());
		omManager.setVendorValues(response.getOMVendorValues());
		omManager.activate();
		controller = new MraidBannerViewController(this, activity, this);
		controller.setOmManager(omManager);
		controller.setMwxNativeBrowserClick(response.getMWXNativeBrowserClick());
		controller.loadHtml(response.getResponse(), response.getUrl(), response.getMWX2FailUrl(), response.getMWX2AdTimeout(), response.isOMEnabled());
	}

	public void destroy() {
		if (controller != null) {
			controller.cleanup(response);
			controller.destroy();
		}
		if (omManager != null) {
			omManager.endDisplaySession();
		}
		removeAllViews();
	}

	@Override
	public void onLoaded(MraidViewController<?> controller) {
		omManager.startDisplaySession(((MraidView) getChildAt(0)).webView, null);
		omManager.recordWebImpressionEvent();
		MWXContextualParamsUtil.recordImpression(AdType.MWX_BANNER);
		HttpUtil.fire(response.getImpressionTrackingUrl());
		if (listener != null) listener.onLoaded(controller);
	}

	@Override
	public void onFailed(MraidViewController<?> controller) {
		if (listener != null) listener.onFailed(controller);
	}

	@Override
	public void onExpanded(MraidBannerViewController controller) {
		if (listener != null) listener.onExpanded(controller);
	}

	@Override
	public void onCollapsed(MraidBannerViewController controller) {
		if (listener != null) listener.onCollapsed(controller);
	}

	@Override
	public void onClicked(MraidBannerViewController controller) {
		MWXContextualParamsUtil.recordClick(AdType.MWX_BANNER);
		HttpUtil.fire(response.getClickTrackingUrl());
		if (listener != null) listener.onClicked(controller);
	}
}
