/*
 * Robolectric tests of the bidder tier in the mediation layer, each building a controller from a
 * JSON config through MediationRun.start and then reading its tiers and recorded events. Two
 * adapters in this file stand in for networks: NonBidder only counts its requests, and Bid answers
 * at once with its entry's price after its entry's delay. Other sources use the StandInMaxNetwork
 * fake or a StandInAdServer. Because StandInMaxNetwork is static, setUp clears it before every
 * test, and bidsIn counts finished bid rounds from the log.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cyreno.mwx2.MWXSettings;

import adserver.StandInAdServer;
import maxnetwork.StandInMaxNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MWAdNetBidderTierTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Offers are static, so without this call zones offered in an earlier test would still
        // fill here.
        StandInMaxNetwork.clear();
    }

    private static long bidsIn() {
        // Each finished round logs this message once under the MWAdNet tag, so the count is the
        // number of rounds finished since the log was last reset.
        return ShadowLog.getLogsForTag("MWAdNet").stream().filter(log -> log.msg.equals("bidder requests finished")).count();
    }

    /** A network that does not bid: it counts its requests and never answers. */
    public static class NonBidder extends MWAdNetAdapter {
        /**
         * Raised on every request; no answer follows, so the tests can see how often the tier
         * asked this source.
         */
        int requests;

        @Override
        public boolean request() {
            requests++;
            // No requestSuccess follows, so this source never gets an ad to bid with.
            return true;
        }
    }

    /** A network that bids its entry's price as soon as it is asked, after its entry's delay; the test can take its ad back. */
    public static class Bid extends MWAdNetAdapter {
        /**
         * Set by request; tests clear it to make a ready ad vanish, and isAdReady and display both
         * read it.
         */
        boolean ready;

        @Override
        public boolean request() {
            try {
                // optLong gives 0 for entries without a delay. The sleep runs on the calling
                // thread, so a 2600 ms delay holds up whoever asked.
                Thread.sleep(adapterParams.optLong("delay"));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Set before requestSuccess so the tier sees a ready ad when it handles the success.
            ready = true;
            requestSuccess();
            return true;
        }

        @Override
        public boolean isAdReady() {
            return ready;
        }

        @Override
        public double getAdPrice() {
            // Entries without a price bid 0.
            return adapterParams.optDouble("price", 0);
        }

        @Override
        public boolean display() {
            return ready;
        }
    }

    @Test
    public void aStaleOrRemovedBidderGivesWayToTheNextReadyBid() throws Exception {
        MWAdNetController controller = MediationRun.start(activity, """
            {tiers: [{select: B, sources: [{source: high, class: 'MWAdNetBidderTierTest$Bid', price: 5.0},
                                           {source: low, class: 'MWAdNetBidderTierTest$Bid', price: 2.0},
                                           {source: post, class: 'MWAdNetBidderTierTest$Bid', postBidDelay: 100},
                                           {source: last, class: 'MWAdNetBidderTierTest$Bid', lastLook: 1}]}]}""");
        MWAdNetBidderTier tier = (MWAdNetBidderTier) controller.tiers.get(0);
        MWAdNetAdapter high = tier.otherSources.get(0);
        // At 5.0 over 2.0, high holds the top bid after the first round.
        assertSame(high, tier.currentAdapter);
        ((Bid) high).ready = false;
        // high now reports no ad, so display has to fall through to low, the next ready bid.
        assertTrue(tier.display());
        assertEquals("low", tier.lastSourceDisplayed.sourceName);

        ((Bid) high).ready = true;
        // high is ready again and is picked once more, so removing it must hand currentAdapter on
        // to low.
        tier.findHighestBidder(false);
        tier.removeAdapter(high);
        assertEquals("low", tier.currentAdapter.sourceName);

        MWAdNetAdapter last = tier.lastLookAdapter;
        // The test expects that disabling the source at index 1 also clears the tier's last-look
        // slot and sets that adapter's lastLook back to 0.
        tier.otherSources.get(1).disableAdapter();
        assertNull(tier.lastLookAdapter);
        assertEquals(0, last.lastLook);
    }

    @Test
    public void aRequestRoundCutShortStillTellsTheControllerOnceEveryBidIsIn() throws Exception {
        MWAdNetController controller = MediationRun.start(activity,
                "{tiers: [{select: B, sources: [{source: slow, class: 'MWAdNetBidderTierTest$Bid', price: 1.0, delay: 2600}]}]}");
        // No looper time passes after start, so the first round must already count as finished
        // when start returns, even though the bid takes 2600 ms.
        assertEquals(1, bidsIn());
        controller.tiers.get(0).startRequests();
        assertEquals(2, bidsIn());
    }

    @Test
    public void bidderTierShowsTheHighestBidAndBidsAgainAboveThePricesInHand() throws Exception {
        StandInMaxNetwork.offer("bid-1", 0.0025, "NetC");
        StandInMaxNetwork.offer("bid-2", 0.004, "NetD");
        StandInMaxNetwork.offer("normal", 0.003, "NetA");
        MWAdNetController controller = MediationRun.start(activity, """
            {tiers: [{sources: [{source: n, class: MWMAXAdapter, zoneid: normal, netid: key}]},
                     {select: B, sources: [{source: b1, class: MWMAXAdapter, zoneid: bid-1, netid: key},
                                           {source: b2, class: MWMAXAdapter, zoneid: bid-2, netid: key, postBidMargin: 10},
                                           {source: b3, class: MWMAXAdapter, zoneid: bid-3, netid: key}]}]}""");
        MediationRun.settle(4000);
        MWAdNetBidderTier tier = (MWAdNetBidderTier) controller.tiers.get(1);
        // Sources in a tier with select B are marked as bidders.
        assertTrue(tier.otherSources.get(0).bidder);
        // b2 bids 4.0 against b1's 2.5, so it wins.
        assertEquals("b2", tier.currentAdapter.sourceName);
        // bid-3 has no offer, so b3's recorded price is 0.0; the other prices are the offers
        // multiplied by 1000.
        assertEquals(0.0, MediationRun.last(controller, "request", "b3").get("price"));
        assertEquals(1, bidsIn());

        assertTrue(controller.displayAd(false));
        assertEquals("b2", tier.lastSourceDisplayed.sourceName);
        assertEquals(1, tier.displays);
        // The interstitial slot counter moves to 1 after the first display.
        assertEquals(1, controller.nextSlot[MWAdNetController.AdTypes.INTERSTITIAL.ordinal()]);
        StandInMaxNetwork.hide();
        MediationRun.settle(200);
        // Hiding the shown ad starts a second round, which finishes within 200 ms of looper time.
        assertEquals(2, bidsIn());
        // b1 is still held, so only b2 and b3 bid again, above the normal tier's 3.0 by b2's 10 percent margin
        assertEquals(3.3, (double) MediationRun.last(controller, "request", "b2").get("requestFloor"), 1e-9);
        // b3 has no margin, and the test expects its floor at 3.01, which is 0.01 over the normal
        // tier's 3.0.
        assertEquals(3.01, (double) MediationRun.last(controller, "request", "b3").get("requestFloor"), 1e-9);
        assertEquals("b2", tier.currentAdapter.sourceName);
    }

    @Test
    public void aTieKeepsTheEarlierBidAndADisabledOrExpiredBidGivesWayToTheNextHighest() throws Exception {
        StandInAdServer server = new StandInAdServer();
        // The MWX adapter asks the ad server set here, and the local server answers zone mwx at
        // 5.0.
        MWXSettings.adServerUrl = server.adUrl();
        server.prices.put("mwx", 5.0);
        StandInMaxNetwork.offer("bid-1", 0.002, "NetC");
        StandInMaxNetwork.offer("bid-2", 0.002, "NetD");
        StandInMaxNetwork.offer("bid-3", 0.001, "NetE");
        MWAdNetController controller = MediationRun.start(activity, """
            {tiers: [{select: B, sources: [{source: b1, class: MWMAXAdapter, zoneid: bid-1, netid: key},
                                           {source: b2, class: MWMAXAdapter, zoneid: bid-2, netid: key},
                                           {source: b3, class: MWMAXAdapter, zoneid: bid-3, netid: key},
                                           {source: m, class: MWMWX2Adapter, zoneid: mwx}]}]}""");
        MWAdNetBidderTier tier = (MWAdNetBidderTier) controller.tiers.get(0);
        // The ad server answers over the network, so the test waits in real time before letting
        // the MAX bids settle.
        MediationRun.await(() -> tier.otherSources.get(3).isAdReady());
        MediationRun.settle(4000);
        assertEquals("m", tier.currentAdapter.sourceName);
        // An hour of looper time passes the mwx ad's expiry, so m leaves the tier with reason
        // AD_EXPIRATION.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3600));
        assertEquals("AD_EXPIRATION", MediationRun.last(controller, "expiration", "m").get("reason"));
        // b1 and b2 both bid 2.0, and the earlier one is kept.
        assertEquals("b1", tier.currentAdapter.sourceName);
        MWAdNetAdapter b1 = tier.currentAdapter;
        // Disabling the current bidder takes it out of otherSources and moves currentAdapter to
        // the next highest, b2.
        b1.disableAdapter();
        assertFalse(tier.otherSources.contains(b1));
        assertEquals("b2", tier.currentAdapter.sourceName);
        server.stop();
    }

    @Test
    public void aNonBiddingSourceFlooredUnderThePriceInHandIsNotAsked() throws Exception {
        StandInMaxNetwork.offer("bid-1", 0.003, "NetC");
        MWAdNetController controller = MediationRun.start(activity, """
            {tiers: [{select: B, sources: [{source: b1, class: MWMAXAdapter, zoneid: bid-1, netid: key},
                                           {source: low, class: 'MWAdNetBidderTierTest$NonBidder', floor: 1.0},
                                           {source: high, class: 'MWAdNetBidderTierTest$NonBidder', floor: 5.0}]}]}""");
        MediationRun.settle(4000);
        MWAdNetBidderTier tier = (MWAdNetBidderTier) controller.tiers.get(0);
        // b1 holds 3.0 from the first round, so in this round low, floored at 1.0, is not asked
        // again, while high, floored at 5.0, is asked a second time.
        tier.startRequests();
        assertEquals(1, ((NonBidder) tier.otherSources.get(1)).requests);
        assertEquals(2, ((NonBidder) tier.otherSources.get(2)).requests);
    }

    @Test
    public void aTierAtItsDailyCapStartsNoRequestsThatDayEvenInANewSession() throws Exception {
        StandInMaxNetwork.offer("bid-1", 0.003, "NetC");
        String config = "{tiers: [{name: bids, select: B, dailyCap: 1, sources: [{source: b1, class: MWMAXAdapter, zoneid: bid-1, netid: key}]}]}";
        MWAdNetController controller = MediationRun.start(activity, config);
        MediationRun.settle(4000);
        assertTrue(controller.displayAd(false));
        // One display reaches the daily cap of 1, so the tier refuses to start a round.
        assertFalse(controller.tiers.get(0).startRequests());
        // A second controller built from the same config stands for a new session; it starts with
        // the saved count of 1 and stays closed for the day.
        MWAdNetTier nextSession = MediationRun.start(activity, config).tiers.get(0);
        assertSame(MWAdNetBidderTier.class, nextSession.getClass());
        assertEquals(1, nextSession.savedDailyDisplays);
        assertFalse(nextSession.startRequests());
    }
}
