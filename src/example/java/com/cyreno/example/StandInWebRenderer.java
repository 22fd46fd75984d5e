/*
 * Stand-in for the web renderer, which Robolectric's WebView lacks: HTML loaded into a WebView is
 * taken as rendered, and its client is told the page finished, on the main looper. Runs and tests
 * that show web ads use it with @Config(shadows = StandInWebRenderer.class).
 */
package com.cyreno.example;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class StandInWebRenderer extends ShadowWebView {
    @RealObject
    private WebView realWebView;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(realWebView, baseUrl));
    }
}
