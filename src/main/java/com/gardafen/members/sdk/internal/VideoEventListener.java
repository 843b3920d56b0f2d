package com.gardafen.members.sdk.internal;

/**
 * Receives the video room's events, for logging.
 */
public interface VideoEventListener {
    enum EventType { INFO, ERR }

    void onEvent(EventType eventType, String message);
}
