package com.gardafen.members.sdk.ui

/**
 * Specifies the Y position alignment within the parent component if the size of the child callout is not
 * updated based on the estimated size of the parent. Can be any of the following:
 *  - top
 *  - center
 *  - bottom
 */
enum class AlignYParent(val value: String) {
    TOP("top"),
    CENTER("center"),
    BOTTOM("bottom");
    companion object {
        @JvmStatic
        fun fromValue(value: String): AlignYParent? {
            // Returns null for any string other than exactly top, center or bottom.
            return values().find { it.value == value }
        }
    }
}
