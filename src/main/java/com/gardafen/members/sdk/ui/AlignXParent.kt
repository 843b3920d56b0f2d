package com.gardafen.members.sdk.ui

/**
 * Specifies the X position alignment within the parent component if the size of the child callout is not
 * updated based on the estimated size of the parent. Can be any of the following:
 *  - left
 *  - center
 *  - right
 */
enum class AlignXParent(val value: String) {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    companion object {
        @JvmStatic
        fun fromValue(value: String): AlignXParent? {
            // Exact, case-sensitive match; unknown or differently cased strings return null, never
            // a default.
            return values().find { it.value == value }
        }
    }
}
