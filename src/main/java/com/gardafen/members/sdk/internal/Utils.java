package com.gardafen.members.sdk.internal;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;

public class Utils {
    public static final String THREAD_NAME_PREFIX = "td__";

    /**
     * Checks if talkback(accessibility) mode is enabled on the device
     *
     * @return True if talkback is enabled
     */
    public static boolean isTalkbackEnabled(@NonNull Context context) {
        // Returns true for any service that turns on touch exploration, not only TalkBack.
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am.isTouchExplorationEnabled();
    }

}
