/*
 * Stand-in for the Open Measurement SDK (not served by any registry): called members only.
 */
package com.iab.omid.library.mobilityware.adsession;

import com.iab.omid.library.mobilityware.adsession.media.VastProperties;

public final class AdEvents {
    private final AdSession session;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        return new AdEvents(session);
    }

    public void loaded() {
        session.record("loaded");
    }

    public void loaded(VastProperties properties) {
        session.record("loaded " + properties);
    }

    public void impressionOccurred() {
        session.record("impression");
    }
}
