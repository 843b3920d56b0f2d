package com.gardafen.members.sdk.internal;

/**
 * Gives the localized text for a key.
 */
public interface StringResource {
    String getString(String key);
}
