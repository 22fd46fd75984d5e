/*
 * Stand-in for the Open Measurement SDK (not served by any registry): called members only.
 */
package com.iab.omid.library.mobilityware.adsession;

public enum FriendlyObstructionPurpose { CLOSE_AD }
