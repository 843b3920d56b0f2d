package com.gardafen.members.sdk.utils.extensions;

import com.gardafen.members.sdk.data.Screen;

/**
 * Static forms of the Screen extensions in ScreenUtils.kt, for callers that name the class.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static boolean hasFieldsWithConditionalRules(Screen screen) {
        return ScreenUtilsKt.hasFieldsWithConditionalRules(screen);
    }
}
