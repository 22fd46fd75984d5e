/*
 * Robolectric tests of the below-floor module and the bidder tier. They run against a local ad
 * server: its prices map sets each zone's bid, and its requests list records each call as a string
 * like "GET /loss?id=zone". Each test starts a mediation run from a JSON config and waits on
 * conditions with MediationRun.await. It then checks prices, the server's win, loss and imp
 * notices, and the events the controller recorded.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cyreno.mwx2.MWXSettings;

import adserver.StandInAdServer;
import maxnetwork.StandInMaxNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MWAdNetBelowFloorTest {
    private Activity activity;
    private StandInAdServer server;

    /**
     * Each test gets a new activity, no leftover MAX offers and a new server. The SDK's ad server
     * URL points at that server, so ad requests go to it.
     */
    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInMaxNetwork.clear();
        server = new StandInAdServer();
        MWXSettings.adServerUrl = server.adUrl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Counts exact matches only, so a result of 1 means that notice arrived once.
     */
    private long served(String request) {
        return server.requests.stream().filter(request::equals).count();
    }

    /**
     * Three sources bid under their 1.0 floor (0.5, 0.8 and 0.3) and one bids over it (3.0). The
     * module keeps 0.8 and the tier keeps 3.0. l1's 0.5 is expired, loss notices go once each to
     * low-1 and low-3, and l3's request is recorded with price 0.3 and id req-3.
     */
    @Test
    public void belowFloorAdsGoToTheModuleWhichKeepsTheBestAndShowsIt() throws Exception {
        server.prices.put("low-1", 0.5);
        server.prices.put("low-2", 0.8);
        server.prices.put("low-3", 0.3);
        server.prices.put("over", 3.0);
        MWAdNetController controller = MediationRun.start(activity, """
            {belowFloor: {}, tiers: [{sources: [{source: l1, class: MWMWX2Adapter, zoneid: low-1, floor: 1.0},
                                                {source: l2, class: MWMWX2Adapter, zoneid: low-2, floor: 1.0},
                                                {source: l3, class: MWMWX2Adapter, zoneid: low-3, floor: 1.0},
                                                {source: o, class: MWMWX2Adapter, zoneid: over, floor: 1.0}]}]}""");
        MWAdNetBelowFloor module = controller.belowFloorModule;
        MediationRun.await(() -> controller.tiers.get(0).getAdPrice() > 0 && served("GET /loss?id=low-3") > 0);
        assertEquals(0.8, module.getAdPrice(), 0);
        assertEquals(3.0, controller.tiers.get(0).getAdPrice(), 0);
        assertEquals(0.5, MediationRun.last(controller, "expiration", "l1").get("price"));
        assertEquals(1, served("GET /loss?id=low-1"));
        assertEquals(1, served("GET /loss?id=low-3"));
        // The first request to the server carries the post-bid floor of 1.
        assertTrue(server.requests.get(0).contains("\"postbid\":{\"floor\":1}"));
        assertEquals(0.3, MediationRun.last(controller, "request", "l3").get("price"));
        assertEquals("req-3", MediationRun.last(controller, "request", "l3").get("mwx_ad_request_id"));

        // The first display shows the tier's 3.0 ad. The dialog is dismissed and the main looper
        // idled so the close is handled before the second display. That display shows the module's
        // 0.8 ad, which brings win and imp notices for low-2.
        assertTrue(controller.displayAd(false));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.displayAd(false));
        MediationRun.await(() -> served("GET /imp?id=low-2") > 0);
        assertTrue(server.requests.containsAll(Arrays.asList("GET /win?id=over", "GET /win?id=low-2", "GET /imp?id=low-2")));
        assertEquals("o", MediationRun.last(controller, "display", "o").get("source"));
    }

    /**
     * While the module's ad is showing, a new result from the tier is not handed to it, and the
     * server gets one loss notice instead. The click and display events carry the request id and
     * the clicked flag. After the dismiss, the module is empty.
     */
    @Test
    public void theModuleRefusesHandOffsDuringItsShowAndReportsClickDismissAndExpiry() throws Exception {
        server.prices.put("low", 0.5);
        MWAdNetController controller = MediationRun.start(activity,
                "{belowFloor: {}, tiers: [{sources: [{source: l, class: MWMWX2Adapter, zoneid: low, floor: 1.0}]}]}");
        MWAdNetBelowFloor module = controller.belowFloorModule;
        MediationRun.await(module::isAdReady);
        assertTrue(controller.displayAd(false));
        controller.tiers.get(0).startRequests();
        MediationRun.await(() -> served("GET /loss?id=low") > 0);
        assertEquals(1, served("GET /loss?id=low"));
        module.onInterstitialClicked(null);
        assertEquals("req-1", MediationRun.last(controller, "click", "l").get("mwx_ad_request_id"));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, MediationRun.last(controller, "display", "l").get("clicked"));
        assertFalse(module.isAdReady());

        controller.tiers.get(0).startRequests();
        MediationRun.await(module::isAdReady);
        // Moves the main looper's clock on one hour and runs the tasks that fall due, which
        // expires the refilled 0.5 ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3600));
        assertFalse(module.isAdReady());
        assertEquals("AD_EXPIRATION", MediationRun.last(controller, "expiration", "l").get("reason"));
        assertEquals(0.5, MediationRun.last(controller, "expiration", "l").get("price"));
    }

    /**
     * After finish(), both display attempts fail. The events are expected in this exact order:
     * displayError o, display o, display l, displayError l. The module ends up empty, a win notice
     * for low is still sent, and there is no dialog and no imp notice.
     */
    @Test
    public void adsOfAFinishedActivityAreNotShownAndTheirDisplayErrorsAreReported() throws Exception {
        server.prices.put("low", 0.5);
        server.prices.put("over", 3.0);
        MWAdNetController controller = MediationRun.start(activity, """
            {belowFloor: {}, tiers: [{sources: [{source: l, class: MWMWX2Adapter, zoneid: low, floor: 1.0},
                                                {source: o, class: MWMWX2Adapter, zoneid: over, floor: 1.0}]}]}""");
        MediationRun.await(() -> controller.tiers.get(0).getAdPrice() > 0);
        activity.finish();
        // Marks where to start, so only the events after finish() are compared.
        int from = controller.events.size();
        assertFalse(controller.displayAd(false));
        assertFalse(controller.displayAd(false));
        assertEquals(Arrays.asList("displayError o", "display o", "display l", "displayError l"), MediationRun.events(controller, from));
        assertFalse(controller.belowFloorModule.isAdReady());
        MediationRun.await(() -> served("GET /win?id=low") > 0);
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertFalse(server.requests.stream().anyMatch(request -> request.startsWith("GET /imp")));
    }

    /**
     * The MWX source at 1.0 becomes current first, and the second of the tier's other sources is
     * marked post-bid. b1 is later requested with a floor of 1.01, above m's 1.0. m is then
     * expired for CACHE_OPTIMIZATION with one loss notice, and b1 becomes current.
     */
    @Test
    public void aCheaperReadyMWX2AdIsExpiredWhenABetterPostBidArrives() throws Exception {
        server.prices.put("mwx", 1.0);
        StandInMaxNetwork.offer("bid-1", 0.004, "NetC");
        MWAdNetController controller = MediationRun.start(activity, """
            {mwxReduceCache: true, tiers: [{select: B, sources: [{source: m, class: MWMWX2Adapter, zoneid: mwx, refresh: 1},
                                                                 {source: b1, class: MWMAXAdapter, zoneid: bid-1, netid: key, postBidDelay: 5000},
                                                                 {source: b2, class: MWMAXAdapter, zoneid: bid-2, netid: key}]}]}""");
        MWAdNetBidderTier tier = (MWAdNetBidderTier) controller.tiers.get(0);
        MediationRun.await(() -> tier.currentAdapter != null);
        assertEquals("m", tier.currentAdapter.sourceName);
        assertTrue(tier.otherSources.get(1).postBidSet);
        MediationRun.await(() -> MediationRun.last(controller, "expiration", "m") != null && served("GET /loss?id=mwx") > 0);
        assertEquals("CACHE_OPTIMIZATION", MediationRun.last(controller, "expiration", "m").get("reason"));
        // The 1e-9 tolerance allows for floating-point error in the 1.01 floor.
        assertEquals(1.01, (double) MediationRun.last(controller, "request", "b1").get("requestFloor"), 1e-9);
        assertEquals("b1", tier.currentAdapter.sourceName);
        assertEquals(1, served("GET /loss?id=mwx"));
    }
}
