/*
 * Screen states that an expand hides and a close restores; each value is its key in the saved
 * states.
 */
package com.cyreno.mwx2.internal.mraid;

public enum ScreenState {
    FULL_SCREEN_FLAG(1),
    FORCE_NOT_FULLSCREEN_FLAG(2),
    ACTION_BAR_ENABLED(3),
    SUPPORT_ACTION_BAR_ENABLED(4),
    TITLE_BAR_ENABLED(5),
    SYSTEM_UI_VISIBILITY(6);

    private final int value;

    ScreenState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
