/*
 * Stand-in for the Open Measurement SDK (not served by any registry): called members only.
 * A session records, in order, what it was given and each event sent through it; every session
 * created stays in sessions so a run can read them.
 */
package com.iab.omid.library.mobilityware.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class AdSession {
    public static final List<AdSession> sessions = new ArrayList<>();

    public final AdSessionConfiguration configuration;
    public final AdSessionContext context;
    public final List<String> events = new ArrayList<>();
    private boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("configuration and context are required");
        }
        AdSession session = new AdSession(configuration, context);
        sessions.add(session);
        return session;
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
        record("obstruction " + purpose);
    }

    public void registerAdView(View view) {
        record("registerAdView");
    }

    public void start() {
        record("start");
    }

    public void finish() {
        record("finish");
        finished = true;
    }

    public void record(String event) {
        if (finished) {
            throw new IllegalStateException("session finished");
        }
        events.add(event);
    }
}
