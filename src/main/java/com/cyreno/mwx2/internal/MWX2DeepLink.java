/*
 * Opens a "deeplink+" link: deeplink+://navigate?primaryUrl=...&fallbackUrl=... goes to the
 * primary URL, and to the fallback URL when no app handles the primary one.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class MWX2DeepLink {

	private final Activity activity;
	private final Uri uri;

	public MWX2DeepLink(Activity activity, Uri uri) {
		this.activity = activity;
		this.uri = uri;
	}

	public void open() {
		String primaryUrl = uri.getQueryParameter("primaryUrl");
		String fallbackUrl = uri.getQueryParameter("fallbackUrl");
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(primaryUrl)));
		} catch (ActivityNotFoundException e) {
			if (fallbackUrl == null) {
				throw e;
			}
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
		}
	}
}
