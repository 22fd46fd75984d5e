/*
 * Stand-in for the AppLovin MAX ad network behind the SDK stand-ins in com.applovin (no registry
 * serves the SDK). A run puts an ad on offer per ad unit id, with its revenue (per impression, as
 * MaxAd reports it) and network name; a load is answered from that offer on the main thread. The
 * full-screen ad on screen can be clicked, hidden and rewarded by the run.
 */
package maxnetwork;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class StandInMaxNetwork {
    /** The extra parameter that carries the floor of a load, in revenue per thousand impressions. */
    private static final String FLOOR = "jC7Fp";
    private static final Map<String, MaxAd> offers = new HashMap<>();
    private static MaxAd shown;
    private static MaxAdListener shownListener;

    public static void offer(String adUnitId, double revenue, String networkName) {
        offers.put(adUnitId, new MaxAd(adUnitId, revenue, networkName));
    }

    public static void clear() {
        offers.clear();
    }

    /**
     * Answers a load on the main thread: the unit's offer, or a failure when it has none or the offer
     * is under the load's floor. The listener is asked for when the answer comes, so that a destroyed
     * ad hears nothing.
     */
    public static void load(String adUnitId, Map<String, String> extras, Supplier<? extends MaxAdListener> listener, Consumer<MaxAd> loaded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxAd ad = offers.get(adUnitId);
            String floor = extras.get(FLOOR);
            if (ad != null && floor != null && ad.getRevenue() * 1000 < Double.parseDouble(floor)) {
                ad = null;
            }
            loaded.accept(ad);
            MaxAdListener answer = listener.get();
            if (answer != null && ad != null) {
                answer.onAdLoaded(ad);
            } else if (answer != null) {
                answer.onAdLoadFailed(adUnitId, new MaxError("No fill for " + adUnitId));
            }
        });
    }

    public static void shown(MaxAd ad, MaxAdListener listener) {
        shown = ad;
        shownListener = listener;
        listener.onAdDisplayed(ad);
    }

    public static void click() {
        shownListener.onAdClicked(shown);
    }

    public static void reward() {
        ((MaxRewardedAdListener) shownListener).onUserRewarded(shown, new MaxReward());
    }

    public static void hide() {
        shownListener.onAdHidden(shown);
    }
}
