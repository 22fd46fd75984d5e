/*
 * Events of an MRAID banner: loaded and failed from its controller, then expand, collapse and
 * click.
 */
package com.cyreno.mwx2.internal.mraid;

public interface MraidBannerListener extends MraidViewController.Listener {
    void onExpanded(MraidBannerViewController controller);

    void onCollapsed(MraidBannerViewController controller);

    void onClicked(MraidBannerViewController controller);
}
