/*
 * Stand-in for the Open Measurement SDK (not served by any registry): called members only.
 */
package com.iab.omid.library.mobilityware.adsession.media;

import com.iab.omid.library.mobilityware.adsession.AdSession;

public final class MediaEvents {
    private final AdSession session;

    private MediaEvents(AdSession session) {
        this.session = session;
    }

    public static MediaEvents createMediaEvents(AdSession session) {
        return new MediaEvents(session);
    }

    /**
     * Duration and volume are ignored here, whereas the real Open Measurement SDK rejects a
     * non-positive duration or a volume outside 0 to 1.
     */
    public void start(float duration, float volume) {
        session.record("start media");
    }

    public void firstQuartile() {
        session.record("firstQuartile");
    }

    public void midpoint() {
        session.record("midpoint");
    }

    public void thirdQuartile() {
        session.record("thirdQuartile");
    }

    public void complete() {
        session.record("complete");
    }

    public void pause() {
        session.record("pause");
    }

    public void resume() {
        session.record("resume");
    }

    public void skipped() {
        session.record("skipped");
    }

    public void adUserInteraction(InteractionType type) {
        session.record("interaction " + type);
    }

    public void volumeChange(float volume) {
        session.record("volume " + volume);
    }
}
