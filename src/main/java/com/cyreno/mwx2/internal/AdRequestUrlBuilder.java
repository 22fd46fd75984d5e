/*
 * Builds the ad request URL on MWXSettings.adServerUrl. A GET request carries its contextual
 * parameters and consent strings in the query; a POST sends them in its body instead.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

public class AdRequestUrlBuilder {

	public String buildUrl(RequestData requestData) {
		// The id and version are appended before the GET/POST branch, so both kinds of request
		// carry them in the query.
		Uri.Builder builder = Uri.parse(MWXSettings.adServerUrl).buildUpon()
				.appendQueryParameter("id", requestData.getAdUnitId())
				.appendQueryParameter("v", MWXSettings.getSDKVersion());
		if (!requestData.isPost()) {
			Context ctx = requestData.getContext();
			// Battery, charging, dark mode and session duration are read each time the URL is
			// built, so they reflect the moment of this request. The impression depth is looked up
			// for the request's own ad type.
			builder.appendQueryParameter("osver", Build.VERSION.RELEASE)
					.appendQueryParameter("devicename", Build.MODEL)
					.appendQueryParameter("batterylevel", String.valueOf(MWXContextualParamsUtil.getBatteryPercentage(ctx)))
					.appendQueryParameter("charging", String.valueOf(MWXContextualParamsUtil.isDeviceCharging(ctx)))
					.appendQueryParameter("darkmode", String.valueOf(MWXContextualParamsUtil.isDeviceNightModeEnabled(ctx)))
					.appendQueryParameter("sessionduration", String.valueOf(MWXContextualParamsUtil.getSessionDuration()))
					.appendQueryParameter("impdepth", String.valueOf(MWXContextualParamsUtil.getImpDepth(requestData.getAdType())));
			// Each optional value goes through appendIfSet, so a null or empty network type, token
			// or consent string leaves its parameter out of the query instead of sending it blank.
			appendIfSet(builder, "networktype", MWXContextualParamsUtil.networkType(ctx));
			appendIfSet(builder, "uid2token", MWXSettings.uid2Token);
			appendIfSet(builder, "tcfstring", MWXSettings.tcfString);
			appendIfSet(builder, "addtl_consent", MWXSettings.addConsentString);
		}
		return builder.build().toString();
	}

	/**
	 * Adds nothing when the value is null or has length zero.
	 */
	private static void appendIfSet(Uri.Builder builder, String name, String value) {
		if (value != null && value.length() > 0) {
			builder.appendQueryParameter(name, value);
		}
	}
}
