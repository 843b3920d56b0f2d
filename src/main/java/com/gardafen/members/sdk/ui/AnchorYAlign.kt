package com.gardafen.members.sdk.ui

/**
 * Specifies how the Y position of the child is determined relative to the parent if the highlighted
 * anchor does not provide an estimated size based on an image asset. Can be any of the following:
 *  - above
 *  - top
 *  - center
 *  - bottom
 *  - below
 */
enum class AnchorYAlign(val value: String) {
    ABOVE("above"),
    TOP("top"),
    CENTER("center"),
    BOTTOM("bottom"),
    BELOW("below");

    companion object {
        @JvmStatic
        fun fromValue(value: String): AnchorYAlign? {
            // Null for anything but the five exact lowercase strings; callers must handle it.
            return values().find { it.value == value }
        }
    }
}
