/*
 * Maps the lowercase names left, center and right to alignments; any other string gives null.
 */
package com.gardafen.members.sdk.ui

enum class TextAlign(val value: String) {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    companion object {
        @JvmStatic
        fun fromValue(value: String): TextAlign? = values().firstOrNull { it.value == value }
    }
}
