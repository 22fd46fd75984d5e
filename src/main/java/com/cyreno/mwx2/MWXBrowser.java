/*
 * The SDK's in-app browser: a full-screen dialog with a WebView on the given URL, closed with the
 * back key.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MWXBrowser {

	public static Dialog open(Activity activity, String url) {
		WebView webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(webView);
		dialog.show();
		return dialog;
	}
}
