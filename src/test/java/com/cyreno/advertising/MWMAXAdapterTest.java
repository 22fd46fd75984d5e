/*
 * Robolectric tests that drive MWMAXAdapter through a full controller against StandInMaxNetwork, a
 * fake of the AppLovin MAX SDK. Each test offers zones with a price and network name, starts the
 * controller, and lets the main looper run so the fake can answer. Shows, clicks, hides and
 * rewards are then triggered through the fake, and the controller's recorded events are checked
 * through MediationRun. One test switches the adapter's static initialized flag by reflection and
 * restores it afterwards.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

import maxnetwork.StandInMaxNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MWMAXAdapterTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The fake keeps its offers in static state, so each test starts with none.
        StandInMaxNetwork.clear();
    }

    @Test
    public void maxStartsOnceThenLoadsShowsReportsToTierAndControllerAndTakesConsentBack() throws Exception {
        StandInMaxNetwork.offer("inter-2", 0.002, "NetA");
        StandInMaxNetwork.offer("rv", 0.01, "NetB");
        StandInMaxNetwork.offer("banner", 0.0005, "NetA");
        MWAdNetController controller = MediationRun.start(activity, """
            {consentObtained: true, tiers: [{sources: [{source: i1, class: MWMAXAdapter, zoneid: inter-1, netid: key},
                                {source: i2, class: MWMAXAdapter, zoneid: inter-2, netid: key}]},
                     {sources: [{source: rv, class: MWMAXAdapter, zoneid: rv, netid: key, rewarded: true}]},
                     {sources: [{source: b, class: MWMAXAdapter, zoneid: banner, netid: key, banners: true}]},
                     {sources: [{source: nozone, class: MWMAXAdapter, netid: key}]}]}""");
        MediationRun.settle(4000);
        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        // Four tiers use MAX, yet the SDK is initialized once.
        assertEquals(1, sdk.initializations);
        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.hasUserConsent);
        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.doNotSell);
        // inter-1 has no offer, so i1 records 0.0; the offers of 0.002 and 0.01 are recorded as
        // 2.0 and 10.0.
        assertEquals(0.0, MediationRun.last(controller, "request", "i1").get("price"));
        assertEquals(2.0, MediationRun.last(controller, "request", "i2").get("price"));
        assertEquals(10.0, MediationRun.last(controller, "request", "rv").get("price"));
        // A source without a zoneid is logged as a configuration error, and the test expects the
        // tier at index 1 of tiers to hold no sources.
        assertTrue(ShadowLog.getLogsForTag("MWAdNet").stream().anyMatch(log -> log.msg.equals("configuration error: zoneid missing source=nozone")));
        assertTrue(controller.tiers.get(1).sources.isEmpty());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The loaded banner is placed as the first child of the activity's content view; clicking
        // it records "click b" before from is taken.
        MaxAdView banner = (MaxAdView) content.getChildAt(0);
        banner.performClick();

        int from = controller.events.size();
        assertTrue(controller.displayAd(false));
        // An interstitial display mutes the SDK, and the rewarded display that follows unmutes it.
        assertTrue(sdk.getSettings().muted);
        StandInMaxNetwork.click();
        StandInMaxNetwork.hide();
        assertTrue(controller.displayAd(true));
        assertFalse(sdk.getSettings().muted);
        StandInMaxNetwork.hide();
        StandInMaxNetwork.reward();
        // The click comes before the display entry because the display is recorded only when the
        // ad is hidden.
        assertEquals(Arrays.asList("click i2", "display i2", "display rv", "reward rv"), MediationRun.events(controller, from));
        assertEquals(true, MediationRun.last(controller, "display", "i2").get("clicked"));
        assertEquals(Arrays.asList("click b"), MediationRun.events(controller, from - 1).subList(0, 1));
        // After its ad is shown, the interstitial tier is already requesting again and has nothing
        // ready, so a second displayAd fails.
        assertTrue(controller.tiers.get(0).requestInProgress);
        assertFalse(controller.displayAd(false));

        controller.subjectToGDPR = true;
        // Revoking consent while subject to GDPR clears consentObtained and passes false on to the
        // MAX privacy settings.
        controller.revokeConsent();
        assertFalse(controller.consentObtained);
        assertEquals(Boolean.FALSE, AppLovinPrivacySettings.hasUserConsent);
    }

    @Test
    public void aRewardBeforeTheHideIsReportedAfterIt() throws Exception {
        StandInMaxNetwork.offer("rv", 0.01, "NetB");
        MWAdNetController controller = MediationRun.start(activity,
                "{tiers: [{sources: [{source: rv, class: MWMAXAdapter, zoneid: rv, netid: key, rewarded: true}]}]}");
        MediationRun.settle(4000);
        int from = controller.events.size();
        assertTrue(controller.displayAd(true));
        StandInMaxNetwork.reward();
        // A reward that arrives while the ad is still open records nothing yet; it is recorded
        // after the display once the ad is hidden.
        assertEquals(0, MediationRun.events(controller, from).size());
        StandInMaxNetwork.hide();
        assertEquals(Arrays.asList("display rv", "reward rv"), MediationRun.events(controller, from));
    }

    @Test
    public void refreshDropsTheReadyAdAndLoadsAgainUnlessAttemptsAreUsedUp() throws Exception {
        StandInMaxNetwork.offer("inter", 0.002, "NetA");
        MWAdNetController controller = MediationRun.start(activity, """
            {tiers: [{sources: [{source: i, class: MWMAXAdapter, zoneid: inter, netid: key},
                                {source: none, class: MWMAXAdapter, zoneid: inter, netid: key, attempts: 0}]}]}""");
        MediationRun.settle(4000);
        MWAdNetAdapter adapter = controller.tiers.get(0).sources.get(0).adapter;
        // refresh drops the ready ad, recording an expiration with reason AD_REFRESH, and reloads
        // within 200 ms with the refresh flag set on the request.
        adapter.refresh();
        assertEquals("AD_REFRESH", MediationRun.last(controller, "expiration", "i").get("reason"));
        assertFalse(adapter.isAdReady());
        MediationRun.settle(200);
        assertTrue(adapter.isAdReady());
        assertEquals(true, MediationRun.last(controller, "request", "i").get("refresh"));

        int from = controller.events.size();
        // A source with attempts 0 does not reload on refresh, so no events follow.
        controller.tiers.get(0).sources.get(1).adapter.refresh();
        MediationRun.settle(200);
        assertEquals(0, MediationRun.events(controller, from).size());
    }

    @Test
    public void clearBannersRecordsTheDisplayAndRequestBannersPutsTheNextBannerOnScreen() throws Exception {
        StandInMaxNetwork.offer("banner", 0.0005, "NetA");
        MWAdNetController controller = MediationRun.start(activity,
                "{tiers: [{sources: [{source: b, class: MWMAXAdapter, zoneid: banner, netid: key, banners: true}]}]}");
        MediationRun.settle(4000);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View banner = content.getChildAt(0);
        int from = controller.events.size();
        controller.clearBanners();
        // The second clearBanners and the adapter's own clearBanner record nothing more: one
        // display of type banner is recorded in all.
        controller.clearBanners();
        controller.bannerTiers.get(0).sources.get(0).adapter.clearBanner();
        assertNull(banner.getParent());
        assertEquals(Arrays.asList("display b"), MediationRun.events(controller, from));
        assertEquals("banner", MediationRun.last(controller, "display", "b").get("type"));
        controller.requestBanners();
        MediationRun.settle(200);
        // requestBanners loads again and puts the same view back into the content view.
        assertSame(content, banner.getParent());
    }

    @Test
    public void aBannerAskedForBeforeTheSdkIsReadyFailsWhenItIsStillNotReadyAtTheRetry() throws Exception {
        StandInMaxNetwork.offer("banner", 0.0005, "NetA");
        MWAdNetController controller = MediationRun.start(activity,
                "{tiers: [{sources: [{source: b, class: MWMAXAdapter, zoneid: banner, netid: key, banners: true}]}]}");
        MediationRun.settle(4000);
        MWAdNetTier tier = controller.bannerTiers.get(0);
        Field initialized = MWMAXAdapter.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // initialized is static, so clearing it makes every MAX adapter act as if the SDK had not
        // started; the finally block sets it back for later tests in the same JVM.
        initialized.set(null, false);
        try {
            tier.startRequests();
            assertTrue(tier.requestInProgress);
            // After 2100 ms the retry still finds the SDK not ready, so both the adapter's and the
            // tier's request flags are cleared.
            MediationRun.settle(2100);
            assertFalse(tier.sources.get(0).adapter.requestInProgress);
            assertFalse(tier.requestInProgress);
        } finally {
            initialized.set(null, true);
        }
    }

    @Test
    public void bannerFailuresPastItsAttemptsDisableTheSource() throws Exception {
        MWAdNetController controller = MediationRun.start(activity,
                "{tiers: [{sources: [{source: b, class: MWMAXAdapter, zoneid: empty, netid: key, banners: true, attempts: 1}]}]}");
        MediationRun.settle(4000);
        MWAdNetTier tier = controller.bannerTiers.get(0);
        MWAdNetAdapter adapter = tier.sources.get(0).adapter;
        assertTrue(adapter.enabled);
        // The test expects this round to fail and, with attempts at 1, to disable the source and
        // remove it from the tier.
        tier.startRequests();
        MediationRun.settle(200);
        assertFalse(adapter.enabled);
        assertTrue(tier.sources.isEmpty());
    }
}
