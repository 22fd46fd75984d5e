/*
 * Stand-in for the Open Measurement SDK (not served by any registry): called members only.
 */
package com.iab.omid.library.mobilityware.adsession.media;

public final class VastProperties {
    private final String text;

    private VastProperties(String text) {
        this.text = text;
    }

    /**
     * Here autoPlay is dropped, unlike the real class, which keeps it.
     */
    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean autoPlay, Position position) {
        return new VastProperties("non-skippable " + position);
    }

    public static VastProperties createVastPropertiesForSkippableMedia(float skipOffset, boolean autoPlay, Position position) {
        return new VastProperties("skippable after " + skipOffset + " " + position);
    }

    @Override
    public String toString() {
        return text;
    }
}
