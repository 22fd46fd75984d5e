/*
 * Where an MRAID ad is placed: in the page (a banner) or over it (an interstitial).
 */
package com.cyreno.mwx2.internal.mraid;

public enum MraidPlacementType {
    INLINE,
    INTERSTITIAL
}
