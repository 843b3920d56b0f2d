package com.gardafen.members.sdk.views;

/**
 * Told by ScreenScrollView each time its scroll position changes.
 */
public interface ScrollChangeListener {
    void onScroll();
}
