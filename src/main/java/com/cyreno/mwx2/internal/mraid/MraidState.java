/*
 * The MRAID state of an ad view, as mraid.getState() names it.
 */
package com.cyreno.mwx2.internal.mraid;

public enum MraidState {
    LOADING,
    DEFAULT,
    EXPANDED,
    RESIZED,
    HIDDEN
}
