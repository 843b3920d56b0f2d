package com.gardafen.members.sdk.utils.extensions;

/**
 * Static forms of the String extensions in StringUtils.kt, for callers that name the class.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** The localized text for the key, or null when there is no activity helper to ask. */
    public static String localized(String key, Object... params) {
        return StringUtilsKt.localized(key, params);
    }

    public static String getInitials(String text) {
        return StringUtilsKt.getInitials(text, 2);
    }

    public static String normalizeDateFormat(String text) {
        return StringUtilsKt.normalizeDateFormat(text);
    }
}
