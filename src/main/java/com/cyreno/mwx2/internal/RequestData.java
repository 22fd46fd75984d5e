/*
 * What one ad request is made from: the context, the ad unit, the ad type and whether it is
 * sent by POST.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.webkit.WebSettings;

import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil.AdType;

public class RequestData {

	private final Context context;
	private final String adUnitId;
	private final AdType adType;
	private final boolean post;

	public RequestData(Context context, String adUnitId, AdType adType, boolean post) {
		this.context = context;
		this.adUnitId = adUnitId;
		this.adType = adType;
		this.post = post;
	}

	public Context getContext() {
		return context;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public AdType getAdType() {
		return adType;
	}

	public boolean isPost() {
		return post;
	}

	public String getUserAgent() {
		return WebSettings.getDefaultUserAgent(context);
	}
}
