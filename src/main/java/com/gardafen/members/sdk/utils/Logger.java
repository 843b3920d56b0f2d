package com.gardafen.members.sdk.utils;

import android.util.Log;

/**
 * Log output of the SDK. The tag is an object (usually {@code this}), a class, or a string.
 */
public final class Logger {

    private Logger() {
    }

    public static void TDLogV(Object tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void TDLogD(Object tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void TDLogI(Object tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void TDLogW(Object tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void TDLogE(Object tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    private static void log(int priority, Object tag, String msg) {
        try {
            Log.println(priority, tagName(tag), String.valueOf(msg));
        } catch (RuntimeException ignored) {
            // android.util.Log is not available outside a device or Robolectric.
        }
    }

    private static String tagName(Object tag) {
        if (tag instanceof Class) {
            return ((Class<?>) tag).getSimpleName();
        }
        if (tag instanceof String) {
            return (String) tag;
        }
        return tag == null ? "Gardafen" : tag.getClass().getSimpleName();
    }
}
