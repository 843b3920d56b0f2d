package com.gardafen.members.sdk.ui

/**
 * Specifies how the X position of the child is determined relative to the parent if the highlighted
 * anchor does not provide an estimated size based on an image asset. Can be any of the following:
 *  - leftward
 *  - left
 *  - center
 *  - right
 *  - rightward
 */
enum class AnchorXAlign(val value: String) {
    LEFTWARD("leftward"),
    LEFT("left"),
    CENTER("center"),
    RIGHT("right"),
    RIGHTWARD("rightward");

    companion object {
        @JvmStatic
        fun fromValue(value: String): AnchorXAlign? {
            // Matching is exact, so "Left" or "leftward " returns null.
            return values().find { it.value == value }
        }
    }
}
