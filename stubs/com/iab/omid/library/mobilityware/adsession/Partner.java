/*
 * Stand-in for the Open Measurement SDK (not served by any registry): called members only.
 */
package com.iab.omid.library.mobilityware.adsession;

public final class Partner {
    public final String name;
    public final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        return new Partner(name, version);
    }
}
