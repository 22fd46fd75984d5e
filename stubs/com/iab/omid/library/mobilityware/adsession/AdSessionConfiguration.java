/*
 * Stand-in for the Open Measurement SDK (not served by any registry): called members only.
 */
package com.iab.omid.library.mobilityware.adsession;

public final class AdSessionConfiguration {
    public final CreativeType creativeType;

    private AdSessionConfiguration(CreativeType creativeType) {
        this.creativeType = creativeType;
    }

    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType, Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts) {
        return new AdSessionConfiguration(creativeType);
    }
}
