package com.cyreno.advertising;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the mediation layer as the game does and lets the main looper run while the networks answer. */
class MediationRun {
    /** Every run gives MAX the same consent, since MAX starts once for the whole JVM. */
    static MWAdNetController start(Activity activity, String config) throws Exception {
        return new MWAdNetController(activity, new JSONObject(config).put("ccpa", "1YYN"));
    }

    /** Runs the main looper, its clock going on, until done or 20 s have passed: for answers from the ad server. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper while its clock goes on by the given milliseconds: for MAX, which answers on it. */
    static void settle(int millis) throws InterruptedException {
        for (int waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The recorded events, each as "event source", from the given one on. */
    static List<String> events(MWAdNetController controller, int from) {
        List<String> events = new ArrayList<>();
        for (HashMap<String, Object> event : controller.events.subList(from, controller.events.size())) {
            events.add(event.get("event") + " " + event.get("source"));
        }
        return events;
    }

    /** The last recorded event of that name for the source. */
    static HashMap<String, Object> last(MWAdNetController controller, String event, String source) {
        HashMap<String, Object> found = null;
        for (HashMap<String, Object> e : controller.events) {
            if (e.get("event").equals(event) && source.equals(e.get("source"))) {
                found = e;
            }
        }
        return found;
    }
}
