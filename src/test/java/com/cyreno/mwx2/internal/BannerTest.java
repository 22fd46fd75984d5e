/*
 * Robolectric tests that load a Banner from a local HTTP ad server and check what follows:
 * listener events, view placement and parent, requested orientation, started activities and
 * dialogs, tracker requests and Open Measurement session events. Before each test, setUp starts a
 * fresh server, points MWXSettings.adServerUrl at it, builds a started Activity and empties
 * AdSession.sessions. The load helper attaches a banner, starts its load and pumps the main looper
 * until the first listener event. adCall hands a URL to the WebView's client as a navigation and
 * returns the script evaluated in reply. Every callback appends to the shared events list in
 * firing order.
 */
package com.cyreno.mwx2.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.cyreno.example.StandInWebRenderer;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidBannerListener;
import com.cyreno.mwx2.internal.mraid.MraidBannerViewController;
import com.cyreno.mwx2.internal.mraid.MraidView;
import com.cyreno.mwx2.internal.mraid.MraidViewController;
import com.iab.omid.library.mobilityware.adsession.AdSession;

import adserver.StandInAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    /**
     * A new server is made per test, and each binds a free loopback port.
     */
    private StandInAdServer server;
    private Activity activity;
    /**
     * Tests compare the whole list, so a missing, extra or reordered callback changes the result.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Each callback only appends a fixed word, so the list records order and count and nothing
     * about the controller passed in.
     */
    private final MraidBannerListener listener = new MraidBannerListener() {
        public void onLoaded(MraidViewController<?> controller) { events.add("loaded"); }
        public void onFailed(MraidViewController<?> controller) { events.add("failed"); }
        public void onExpanded(MraidBannerViewController controller) { events.add("expanded"); }
        public void onCollapsed(MraidBannerViewController controller) { events.add("collapsed"); }
        public void onClicked(MraidBannerViewController controller) { events.add("clicked"); }
    };

    @Before
    public void setUp() throws Exception {
        server = new StandInAdServer();
        // The URL holds this server's port, which differs per test, so it must be set before any
        // Banner is created.
        MWXSettings.adServerUrl = server.adUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The list is static and would otherwise keep sessions from an earlier test, and the first
        // test reads index 0.
        AdSession.sessions.clear();
    }

    @After
    public void tearDown() {
        // Stops at once, with no delay for open exchanges.
        server.stop();
    }

    private Banner load(String unit) throws InterruptedException {
        Banner banner = new Banner(activity, unit);
        // The banner is attached before loading so it has a window and on-screen bounds, which the
        // resize test measures.
        activity.addContentView(banner, banner.getLayoutParams());
        banner.setListener(listener);
        banner.load();
        // The ad reply comes over real HTTP on the server's threads. Each round sleeps briefly and
        // then advances the paused main looper by a second so posted callbacks and timeouts run.
        // The loop stops at the first event or after 20 seconds of wall time, and the caller
        // asserts which event it was.
        long end = System.currentTimeMillis() + 20000;
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return banner;
    }

    /** The ad's own call or link, after a touch on the ad when touched. */
    private static String adCall(WebView webView, String url, boolean touched) {
        // With a touch first, the following URL counts as user-initiated. The click test shows
        // that the same store link without one starts nothing.
        if (touched) {
            // A press at (1, 1) with down and event time 0 and no meta state.
            webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // This returns the last script evaluated on the WebView, which is the controller's reply
        // when it sent one.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private void awaitRequest(String request) throws InterruptedException {
        // Tracker hits arrive on the server's threads, so this polls the request log for up to 10
        // seconds. If the request never arrives, the failure message lists every recorded request.
        long end = System.currentTimeMillis() + 10000;
        while (!server.requests.contains(request) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(server.requests.toString(), server.requests.contains(request));
    }

    @Test
    @Config(shadows = StandInWebRenderer.class)
    public void loadedBannerResizesExpandsAndCollapsesWithItsOmSession() throws Exception {
        Banner banner = load("banner-a");
        MraidView mraidView = (MraidView) banner.getChildAt(0);
        WebView webView = mraidView.webView;
        // The loaded page is the server's ad with an mraid script put in front. "by GET" shows the
        // ad was fetched with a GET.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.startsWith("<script>window.mraid=") && html.contains("Ad banner-a by GET"));
        awaitRequest("GET /imp?id=banner-a");

        // Resize offsets and sizes are in dp and scaled by density, then truncated. At density 1.5
        // the view would sit at banner left + 18 and top + 12, with size 420 × 180.
        assertEquals("mraid.setState('resized')", adCall(webView, "mraid://resize?width=280&height=120&offsetX=12&offsetY=8", false));
        // The layout change is posted, so the looper must run before bounds are read.
        shadowOf(Looper.getMainLooper()).idle();
        float density = activity.getResources().getDisplayMetrics().density;
        Rect bannerAt = new Rect();
        Rect shown = new Rect();
        banner.getGlobalVisibleRect(bannerAt);
        mraidView.getGlobalVisibleRect(shown);
        assertEquals(Arrays.asList(bannerAt.left + (int) (12 * density), bannerAt.top + (int) (8 * density), (int) (280 * density), (int) (120 * density)),
                Arrays.asList(shown.left, shown.top, shown.width(), shown.height()));
        // Closing a resized ad returns it to the default state, back in the banner at the banner's
        // full height.
        assertEquals("mraid.setState('default')", adCall(webView, "mraid://close", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(banner, mraidView.getParent());
        assertEquals(banner.getHeight(), mraidView.getHeight());

        // An expand without a touch leaves the view in the banner, and no expanded event is
        // recorded.
        adCall(webView, "mraid://expand", false);
        assertSame(banner, mraidView.getParent());
        // A forced landscape with changes disallowed maps to SENSOR_LANDSCAPE, and allowing
        // changes with "undefined" maps to FULL_SENSOR.
        adCall(webView, "mraid://setOrientationProperties?allowOrientationChange=false&forceOrientation=landscape", false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        adCall(webView, "mraid://setOrientationProperties?allowOrientationChange=true&forceOrientation=undefined", false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
        // With a touch, the expand moves the view out of the banner. The close puts it back.
        adCall(webView, "mraid://expand", true);
        assertNotSame(banner, mraidView.getParent());
        adCall(webView, "mraid://close", false);
        assertSame(banner, mraidView.getParent());
        assertEquals(Arrays.asList("loaded", "expanded", "collapsed"), events);

        // destroy ends the OM session. The recorded order shows the ad view registered before
        // start, and finish last.
        banner.destroy();
        assertEquals(Arrays.asList("registerAdView", "start", "loaded", "impression", "finish"), AdSession.sessions.get(0).events);
    }

    @Test
    @Config(shadows = StandInWebRenderer.class)
    public void clickNeedsATouchAndOpensBrowserStoreOrDeepLinkFallback() throws Exception {
        WebView webView = ((MraidView) load("banner-b").getChildAt(0)).webView;
        // No touch precedes this store link, so no activity starts and no click event is added.
        adCall(webView, "market://details?id=game", false);
        assertNull(shadowOf(activity).getNextStartedActivity());

        String fallback = "https://play.google.com/store/apps/details?id=game";
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)), store);
        shadowOf(activity.getApplication()).checkActivities(true);
        adCall(webView, "deeplink+://navigate?primaryUrl=game%3A%2F%2Fstore&fallbackUrl=" + Uri.encode(fallback), true);
        assertEquals(fallback, shadowOf(activity).getNextStartedActivity().getDataString());

        // A plain link to the ad server's landing path is shown in a dialog.
        adCall(webView, server.adUrl().replace("/ad", "/landing"), true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The deep link and the landing link each count as one click. The untouched market link
        // does not.
        assertEquals(Arrays.asList("loaded", "clicked", "clicked"), events);
        awaitRequest("GET /click?id=banner-b");
    }

    @Test
    public void noFillAndAPageThatNeverLoadsReportFailure() throws Exception {
        // "nofill" gets a 204 with no body, which ends as a single failed event.
        load("nofill");
        assertEquals(Arrays.asList("failed"), events);
        events.clear();
        // banner-c gets a normal ad reply, so this failure comes from the page load, not the
        // server. The banner keeps no child, and the server's fail URL is hit.
        Banner banner = load("banner-c");
        assertEquals(Arrays.asList("failed"), events);
        assertEquals(0, banner.getChildCount());
        awaitRequest("GET /fail?id=banner-c");
    }

    @Test
    @Config(shadows = StandInWebRenderer.class)
    public void closeLeavesTheGameScreenAsItWasBeforeTheExpand() throws Exception {
        // A theme with a title bar is applied before setup, and this activity replaces the one
        // from setUp before the banner is loaded into it.
        ActivityController<Activity> titled = Robolectric.buildActivity(Activity.class);
        titled.get().setTheme(android.R.style.Theme);
        activity = titled.setup().get();
        // The parent of the title text is the title bar whose visibility the expand toggles.
        View titleBar = (View) activity.findViewById(android.R.id.title).getParent();
        WebView webView = ((MraidView) load("banner-d").getChildAt(0)).webView;
        // The first pass runs without FLAG_FULLSCREEN and the second with it. After each close,
        // both the flag and the title bar must match their state before the expand.
        for (boolean fullScreen : new boolean[] {false, true}) {
            if (fullScreen) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            adCall(webView, "mraid://expand", true);
            assertEquals(View.GONE, titleBar.getVisibility());
            adCall(webView, "mraid://close", false);
            assertEquals(fullScreen, (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            assertEquals(View.VISIBLE, titleBar.getVisibility());
        }
    }

    @Test
    @Config(shadows = StandInWebRenderer.class)
    public void aPageThatFinishesAfterTheLoadWasGivenUpStaysFailed() {
        Banner banner = new Banner(activity, "banner-e");
        // The banner is never attached to a window. After one idle, the only event is failed and
        // no view is left, even though the renderer finishes the page.
        new MraidBannerViewController(banner, activity, listener).loadHtml("<p>ad</p>", server.adUrl(), null, 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("failed"), events);
        assertEquals(0, banner.getChildCount());
    }

    @Test
    @Config(shadows = StandInWebRenderer.class)
    public void aControllerMadeFromTheBannerViewExpandsAndOpensLinksInItsActivity() {
        Banner banner = new Banner(activity, "banner-f");
        activity.addContentView(banner, banner.getLayoutParams());
        // The banner itself is passed where the other test passes the activity. Expand, collapse
        // and an external link still work, and the link starts in the activity.
        new MraidBannerViewController(banner, (ViewGroup) banner, listener).loadHtml("<p>ad</p>", server.adUrl(), null, 10000, false);
        shadowOf(Looper.getMainLooper()).idle();
        MraidView mraidView = (MraidView) banner.getChildAt(0);
        adCall(mraidView.webView, "mraid://expand", true);
        assertNotSame(banner, mraidView.getParent());
        adCall(mraidView.webView, "mraid://close", false);
        adCall(mraidView.webView, "market://details?id=game", true);
        // The same market link that started nothing untouched now starts, because a touch came
        // first.
        assertEquals("market://details?id=game", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList("loaded", "expanded", "collapsed", "clicked"), events);
    }

    @Test
    public void aVideoSessionWatchesTheVolumeSettingsOnlyWhileItRuns() {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // No session is created here, so starting registers no observer on the system settings.
        MWX2OMManager noSession = new MWX2OMManager(activity);
        noSession.setOmEnabled(true);
        noSession.activate();
        noSession.startVideoSession();
        assertEquals(0, resolver.getContentObservers(Settings.System.CONTENT_URI).size());

        // omidJS is static. It is set only around createVideoSession and cleared again so later
        // tests start without it.
        MWX2OMManager.omidJS = "omid();";
        MWX2OMManager om = new MWX2OMManager(activity);
        om.setOmEnabled(true);
        om.setAdType("video");
        om.setVendorValues("{vendorKey: v, vendorURL: 'https://verify.example/v.js'}");
        om.createVideoSession(new View(activity), null, "1.0");
        MWX2OMManager.omidJS = null;
        om.startVideoSession();
        // A second start adds no second observer, and ending the session removes the one observer.
        om.startVideoSession();
        assertEquals(1, resolver.getContentObservers(Settings.System.CONTENT_URI).size());
        om.endVideoSession();
        assertEquals(0, resolver.getContentObservers(Settings.System.CONTENT_URI).size());
    }
}
