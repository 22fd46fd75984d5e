/*
 * The start: does the Unity host's part and no more. A real Activity run under Robolectric stands
 * as the game's activity (UnityPlayer.currentActivity); each job of the plug-in is called as the
 * game calls it, and what comes back is printed.
 * Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.cyreno.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.provider.Settings;

import com.cyreno.advertising.MWAdNetController;
import com.cyreno.mwx2.MWXBidderInfo;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Banner;
import com.cyreno.mwx2.internal.mraid.MraidBannerListener;
import com.cyreno.mwx2.internal.mraid.MraidBannerViewController;
import com.cyreno.mwx2.internal.mraid.MraidView;
import com.cyreno.mwx2.internal.mraid.MraidViewController;
import com.cyreno.sflnativeandroidutils.SFLGoogleSignIn;
import com.cyreno.sflnativeandroidutils.SFLGoogleSignInCallbackInterface;
import com.cyreno.sflnativeandroidutils.SFLUtils;
import com.unity3d.player.UnityPlayer;

import adserver.StandInAdServer;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import maxnetwork.StandInMaxNetwork;
import googlesignin.StandInGoogleCredentialProvider;

import com.iab.omid.library.mobilityware.adsession.AdSession;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWebRenderer.class)
public class Example {
    private static void print(String job, Object result) {
        System.out.println(job + " -> " + result);
    }

    /** Waits for the plug-in to send Unity its count-th message and returns it. */
    static String awaitMessage(int count) throws InterruptedException {
        synchronized (UnityPlayer.messages) {
            long end = System.currentTimeMillis() + 30000;
            while (UnityPlayer.messages.size() < count && System.currentTimeMillis() < end) {
                UnityPlayer.messages.wait(100);
            }
            return UnityPlayer.messages.size() < count ? null : UnityPlayer.messages.get(count - 1);
        }
    }

    /** The game's sign-in callback: hands the outcome to Unity as one message. */
    static final SFLGoogleSignInCallbackInterface SIGN_IN_TO_UNITY = (success, email, idToken, error) ->
            UnityPlayer.UnitySendMessage("SignInManager", "OnGoogleSignIn", success + "|" + email + "|" + idToken + "|" + error);

    @Test
    public void run() throws Exception {
        // A device without the system credential service: Credential Manager turns to the manifest's provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();

        // Country code and user agent
        print("GetUserCountryCode", SFLUtils.GetUserCountryCode());
        print("GetUserCountryCode(true)", SFLUtils.GetUserCountryCode(true));
        print("GetUserAgentString", SFLUtils.GetUserAgentString());

        // Settings pages
        SFLUtils.OpenAppSettingsPage();
        SFLUtils.OpenAppNotificationsPage();
        SFLUtils.OpenDeveloperOptionsScreen();
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            print("started activity", started);
        }

        // Permissions and target SDK
        print("HasPermission(INTERNET)", SFLUtils.HasPermission("android.permission.INTERNET"));
        print("HasPermission(CAMERA)", SFLUtils.HasPermission("android.permission.CAMERA"));
        print("ShouldAskForPermission(CAMERA)", SFLUtils.ShouldAskForPermission("android.permission.CAMERA"));
        print("GetTargetSDKVersion", SFLUtils.GetTargetSDKVersion());

        // Image sizing
        print("RoundUpToNextPowerOf2(5)", SFLUtils.RoundUpToNextPowerOf2(5));
        print("GetResampleFactor(1000, 300)", SFLUtils.GetResampleFactor(1000, 300));

        // Base64 exchange with Unity
        String encoded = SFLUtils.EncodeStringForUnity("Grüße");
        print("EncodeStringForUnity(Grüße)", encoded.trim());
        print("DecodeStringFromUnity", SFLUtils.DecodeStringFromUnity(encoded));

        // Shared preferences
        SFLUtils.GetSharedPreferences("game").edit().putString("name", "Ann").commit();
        print("GetSharedPreferencesStringSanitized", SFLUtils.GetSharedPreferencesStringSanitized("game", "name").trim());
        SFLUtils.ClearSharedPreferences("game");
        print("after ClearSharedPreferences", SFLUtils.GetSharedPreferencesStringSanitized("game", "name"));
        SFLUtils.SetDefaultSharedPreferencesString("level", "7");
        SFLUtils.ClearDefaultSharedPreferences();

        // Device facts
        print("IsDontKeepActivitiesOn", SFLUtils.IsDontKeepActivitiesOn());
        print("isDeviceGo", SFLUtils.isDeviceGo());
        print("IsSoftNavigationBar", SFLUtils.IsSoftNavigationBar());
        print("IsRunningOnChromeOS", SFLUtils.IsRunningOnChromeOS());
        print("GetWindowInsets", SFLUtils.GetWindowInsets());

        // Advertising ids
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "amazon-ad-id");
        print("GetAmazonAdvertisingID", SFLUtils.GetAmazonAdvertisingID());
        print("GetAmazonLimitAdTrackingPreference", SFLUtils.GetAmazonLimitAdTrackingPreference());
        int sent = UnityPlayer.messages.size();
        SFLUtils.RequestDeviceAdvertisingId();
        print("ready message", awaitMessage(sent + 1));
        print("GetDeviceAdvertisingId", SFLUtils.GetDeviceAdvertisingId());
        print("IsLimitAdTrackingEnabled", SFLUtils.IsLimitAdTrackingEnabled());

        // Deliberate crash
        try {
            SFLUtils.DebugCrashApp();
        } catch (ArrayIndexOutOfBoundsException e) {
            print("DebugCrashApp", e);
        }
    
        // Google sign-in and sign-out (no account, then one on the device)
        sent = UnityPlayer.messages.size();
        SFLGoogleSignIn.StartGoogleSignInFlow("client-id.apps.example", false, SIGN_IN_TO_UNITY);
        print("sign-in, no account", awaitMessage(sent + 1));
        StandInGoogleCredentialProvider.deviceAccount = "player@example.com";
        SFLGoogleSignIn.StartGoogleSignInFlow("client-id.apps.example", false, SIGN_IN_TO_UNITY);
        print("sign-in", awaitMessage(sent + 2));
        SFLGoogleSignIn.StartGoogleSignOutFlow();
        SFLGoogleSignIn.StartGoogleSignInFlow("client-id.apps.example", true, SIGN_IN_TO_UNITY);
        print("silent sign-in after sign-out", awaitMessage(sent + 3));
    
        // MWX2 interstitials from the stand-in ad server: by GET, by POST with bidder info, no fill, server error
        StandInAdServer server = new StandInAdServer();
        MWXSettings.adServerUrl = server.adUrl();
        MWXSettings.tcfString = "CPtcf";
        ArrayList<MWXBidderInfo> bidders = new ArrayList<>();
        bidders.add(new MWXBidderInfo("max", new JSONObject().put("price", 1.5)));
        String[] units = {"unit-get", "unit-post", "nofill", "error"};
        for (String unit : units) {
            MWXInterstitial interstitial = new MWXInterstitial(activity, unit);
            interstitial.setListener(PRINTING_LISTENER);
            interstitial.load(unit.equals("unit-post") ? bidders : null);
            awaitLoad(interstitial);
            AdResponse response = interstitial.getAdResponse();
            if (response != null) {
                print(unit + " response", response.getResponse() + " placement=" + response.getPlacement() + " ttl=" + response.getMWXTTL());
                interstitial.showAd();
                interstitial.sendWin("1.5", "max");
            }
        }
        // MRAID banners from the stand-in ad server, with their OM session; the ad's mraid calls and the player's touches are played here
        Banner banner = new Banner(activity, "banner-1");
        activity.addContentView(banner, banner.getLayoutParams());
        banner.setListener(PRINTING_BANNER_LISTENER);
        banner.load();
        awaitBanner(banner);
        WebView webView = ((MraidView) banner.getChildAt(0)).webView;
        print("banner HTML ends", shadowOf(webView).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*</script>", ""));
        String[] adCalls = {"mraid://resize?width=320&height=250", "mraid://close", "mraid://expand", "mraid://close",
                "deeplink+://navigate?primaryUrl=game%3A%2F%2Fstore&fallbackUrl=https%3A%2F%2Fplay.google.com%2Fstore", "market://details?id=com.cyreno.game"};
        for (String call : adCalls) {
            webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, call);
            print(call, shadowOf(webView).getLastEvaluatedJavascript() + ", opened " + shadowOf(activity).getNextStartedActivity());
        }
        banner.destroy();
        for (AdSession session : AdSession.sessions) {
            print("OM session", session.events);
        }
        Banner empty = new Banner(activity, "nofill");
        empty.setListener(PRINTING_BANNER_LISTENER);
        empty.load();
        awaitBanner(empty);

        // The mediation layer: MAX in normal tiers (interstitial, rewarded, banner) and in a bidder tier,
        // MWX2 sources under and over their floors, and the below-floor module; the player's clicks and closes are played here
        StandInMaxNetwork.offer("max-inter-2", 0.002, "NetworkA");
        StandInMaxNetwork.offer("max-rewarded", 0.01, "NetworkB");
        StandInMaxNetwork.offer("max-banner", 0.0005, "NetworkA");
        StandInMaxNetwork.offer("max-bid-1", 0.0025, "NetworkC");
        StandInMaxNetwork.offer("max-bid-2", 0.004, "NetworkD");
        server.prices.put("mwx-cheap", 1.0);
        server.prices.put("mwx-low-1", 0.5);
        server.prices.put("mwx-low-2", 0.8);
        server.prices.put("mwx-low-3", 0.3);
        server.prices.put("mwx-over", 3.0);
        MWAdNetController controller = new MWAdNetController(activity, new JSONObject(MEDIATION_CONFIG));
        awaitRequestEvents(controller, "max-2", "max-rv", "bid-3", "mwx-over");
        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        print("MAX initializations", sdk.initializations + ", ad units " + sdk.getSettings().extraParameters.get("disable_b2b_ad_unit_ids")
                + ", consent " + AppLovinPrivacySettings.hasUserConsent + ", do not sell " + AppLovinPrivacySettings.doNotSell);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MWAdNet")) {
            if (item.type == Log.ERROR) {
                print("logged", item.msg);
            }
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        View bannerAd = content.getChildAt(content.getChildCount() - 1);
        print("banner on screen", bannerAd);
        bannerAd.performClick();
        // The game takes the banner off screen (its display is recorded), then asks for the next one.
        controller.clearBanners();
        print("banner on screen after clearBanners", bannerAd.getParent() != null);
        controller.requestBanners();
        settle(200);
        print("banner on screen after requestBanners", bannerAd.getParent() != null);
        // The best offer shows first: a MAX bid, the MWX2 ad over its floor, a MAX waterfall ad, then the below-floor module.
        for (int shown = 0; shown < 4; shown++) {
            print("displayAd(false)", controller.displayAd(false));
            if (shown == 0) {
                StandInMaxNetwork.click();
            }
            if (shown == 0 || shown == 2) {
                StandInMaxNetwork.hide();
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        shadowOf(Looper.getMainLooper()).idle();
        print("displayAd(true)", controller.displayAd(true));
        StandInMaxNetwork.reward();
        StandInMaxNetwork.hide();
        // The player takes consent back.
        controller.revokeConsent();
        print("after revokeConsent", "consent obtained " + controller.consentObtained + ", MAX do not sell " + AppLovinPrivacySettings.doNotSell);
        for (HashMap<String, Object> event : controller.events) {
            print("mediation event", event);
        }

        settle(1000);
        for (String request : server.requests) {
            print("ad server got", request);
        }
        server.stop();
    }

    /** The mediation layer's configuration: an interstitial, a rewarded, a banner and a bidder tier of MAX sources,
     * a source with no zone id, and a tier of MWX2 sources, three of them with floors above their ads' prices. */
    static final String MEDIATION_CONFIG = """
        {"subjectToGDPR": false, "consentObtained": true, "ccpa": "1YNN", "sounds": false, "mwxReduceCache": true, "belowFloor": {},
         "tiers": [
          {"name": "interstitial", "sources": [
            {"source": "max-1", "class": "MWMAXAdapter", "zoneid": "max-inter-1", "netid": "sdk-key"},
            {"source": "max-2", "class": "MWMAXAdapter", "zoneid": "max-inter-2", "netid": "sdk-key", "floor": 1.0}]},
          {"name": "rewarded", "sources": [
            {"source": "max-rv", "class": "MWMAXAdapter", "zoneid": "max-rewarded", "netid": "sdk-key", "rewarded": true}]},
          {"name": "banner", "sources": [
            {"source": "max-banner", "class": "MWMAXAdapter", "zoneid": "max-banner", "netid": "sdk-key", "banners": true}]},
          {"name": "broken", "sources": [{"source": "max-no-zone", "class": "MWMAXAdapter", "netid": "sdk-key"}]},
          {"name": "bidder", "select": "B", "sources": [
            {"source": "bid-1", "class": "MWMAXAdapter", "zoneid": "max-bid-1", "netid": "sdk-key"},
            {"source": "bid-2", "class": "MWMAXAdapter", "zoneid": "max-bid-2", "netid": "sdk-key"},
            {"source": "bid-3", "class": "MWMAXAdapter", "zoneid": "max-bid-3", "netid": "sdk-key"},
            {"source": "mwx-cheap", "class": "MWMWX2Adapter", "zoneid": "mwx-cheap", "refresh": 1}]},
          {"name": "mwx", "sources": [
            {"source": "mwx-low-1", "class": "MWMWX2Adapter", "zoneid": "mwx-low-1", "floor": 1.0},
            {"source": "mwx-low-2", "class": "MWMWX2Adapter", "zoneid": "mwx-low-2", "floor": 1.0},
            {"source": "mwx-low-3", "class": "MWMWX2Adapter", "zoneid": "mwx-low-3", "floor": 1.0},
            {"source": "mwx-over", "class": "MWMWX2Adapter", "zoneid": "mwx-over", "floor": 1.0}]}]}
        """;

    /** Runs the main looper, its clock going on, until each source named has reported a request or 30 s have passed. */
    static void awaitRequestEvents(MWAdNetController controller, String... sources) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !controller.events.stream().map(event -> "request".equals(event.get("event")) ? event.get("source") : "")
                .collect(Collectors.toSet()).containsAll(Arrays.asList(sources))) {
            settle(50);
        }
    }

    /** Lets the main looper run while its clock goes on by the given milliseconds and the ad server answers. */
    static void settle(int millis) throws InterruptedException {
        for (int waited = 0; waited < millis; waited += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper until the interstitial's load has answered. */
    static void awaitLoad(MWXInterstitial interstitial) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (interstitial.getAdResponse() == null && interstitial.getErrorCode() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static volatile boolean bannerFailed;

    /** Runs the main looper until the banner shows its ad or has failed. */
    static void awaitBanner(Banner banner) throws InterruptedException {
        bannerFailed = false;
        long end = System.currentTimeMillis() + 30000;
        while (banner.getChildCount() == 0 && !bannerFailed && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The game's banner listener: prints each event it gets. */
    static final MraidBannerListener PRINTING_BANNER_LISTENER = new MraidBannerListener() {
        public void onLoaded(MraidViewController<?> controller) { print("banner onLoaded", controller); }
        public void onFailed(MraidViewController<?> controller) { print("banner onFailed", controller); bannerFailed = true; }
        public void onExpanded(MraidBannerViewController controller) { print("banner onExpanded", controller); }
        public void onCollapsed(MraidBannerViewController controller) { print("banner onCollapsed", controller); }
        public void onClicked(MraidBannerViewController controller) { print("banner onClicked", controller); }
    };

    /** The game's listener: prints each event it gets. */
    static final MWXInterstitialListener PRINTING_LISTENER = new MWXInterstitialListener() {
        public boolean shouldCacheAd(MWXInterstitial ad) { return true; }
        public void onInterstitialLoaded(MWXInterstitial ad) { print("onInterstitialLoaded, ready", ad.isAdReady()); }
        public void onInterstitialFailed(MWXInterstitial ad) { print("onInterstitialFailed", ad.getErrorCode()); }
        public void onInterstitialShow(MWXInterstitial ad) { print("onInterstitialShow", ad); }
        public void onInterstitialShown(MWXInterstitial ad) { print("onInterstitialShown", ad); }
        public void onInterstitialClicked(MWXInterstitial ad) { print("onInterstitialClicked", ad); }
        public void onInterstitialDismissed(MWXInterstitial ad) { print("onInterstitialDismissed", ad); }
        public void onInterstitialExpired(MWXInterstitial ad) { print("onInterstitialExpired", ad); }
    };
}
