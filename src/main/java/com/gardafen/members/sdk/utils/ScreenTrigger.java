package com.gardafen.members.sdk.utils;

/**
 * Events of a screen that can be tracked; the key names the entry in the screen's
 * "screenTracking" data.
 */
public enum ScreenTrigger {
    ON_APPEAR("onAppear"),
    ON_DISAPPEAR("onDisappear");

    private final String key;

    ScreenTrigger(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
