/*
 * Stand-in for the Open Measurement SDK (not served by any registry): called members only.
 * A web context holds the ad's WebView; a native one the OM script and the verification scripts.
 */
package com.iab.omid.library.mobilityware.adsession;

import android.webkit.WebView;

import java.util.List;

public final class AdSessionContext {
    public final Partner partner;
    public final WebView webView;
    public final String omidJs;
    public final List<VerificationScriptResource> verificationScripts;

    private AdSessionContext(Partner partner, WebView webView, String omidJs, List<VerificationScriptResource> verificationScripts) {
        this.partner = partner;
        this.webView = webView;
        this.omidJs = omidJs;
        this.verificationScripts = verificationScripts;
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String contentUrl, String customReferenceData) {
        return new AdSessionContext(partner, webView, null, null);
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJs, List<VerificationScriptResource> verificationScripts, String contentUrl, String customReferenceData) {
        return new AdSessionContext(partner, null, omidJs, verificationScripts);
    }
}
