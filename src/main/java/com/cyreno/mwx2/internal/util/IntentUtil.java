/*
 * Tells which links go to the app store rather than a browser.
 */
package com.cyreno.mwx2.internal.util;

import android.net.Uri;

public class IntentUtil {

	public static boolean isGooglePlayUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		return "market".equalsIgnoreCase(uri.getScheme()) || "play.google.com".equalsIgnoreCase(uri.getHost());
	}
}
