package com.gardafen.members.sdk.utils;

/**
 * Kinds of events logged through the activity helper.
 */
public enum AnalyticsEventType {
    UI, ACTIVITY, NETWORK
}
