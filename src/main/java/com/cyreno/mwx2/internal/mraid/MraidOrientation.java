/*
 * The orientation an ad forces through setOrientationProperties; NONE forces none.
 */
package com.cyreno.mwx2.internal.mraid;

public enum MraidOrientation {
    NONE,
    PORTRAIT,
    LANDSCAPE
}
