package com.gardafen.members.sdk.ui

import android.graphics.Typeface
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Field

/**
 * Enum describing supported font styles.
 */
enum class Font(val value: String) {
    /**
     * Values are the exact font names expected in layout data; fromValue matches them
     * case-sensitively.
     */
    EFFRA_LIGHT("effra-light"),
    EFFRA_LIGHT_ITALIC("effra-light-italic"),
    EFFRA_REGULAR("effra-regular"),
    EFFRA_REGULAR_ITALIC("effra-regular-italic"),
    EFFRA_MEDIUM("effra-medium"),
    EFFRA_MEDIUM_ITALIC("effra-medium-italic"),
    EFFRA_BOLD("effra-bold"),
    EFFRA_BOLD_ITALIC("effra-bold-italic");

    /**
     * The when is exhaustive, so a new case won't compile until it maps to a typeface.
     */
    fun toTypeface(): Typeface =
        when (this) {
            EFFRA_LIGHT -> ApiInstance.EFFRA_LIGHT
            EFFRA_LIGHT_ITALIC -> ApiInstance.EFFRA_LIGHT_ITALIC
            EFFRA_REGULAR -> ApiInstance.EFFRA_REGULAR
            EFFRA_REGULAR_ITALIC -> ApiInstance.EFFRA_REGULAR_ITALIC
            EFFRA_MEDIUM -> ApiInstance.EFFRA_MEDIUM
            EFFRA_MEDIUM_ITALIC -> ApiInstance.EFFRA_MEDIUM_ITALIC
            EFFRA_BOLD -> ApiInstance.EFFRA_BOLD
            EFFRA_BOLD_ITALIC -> ApiInstance.EFFRA_BOLD_ITALIC
        }

    companion object {
        /**
         * Find [Font] enum case by associated value.
         * @param value The string value associated with a font case.
         * @return The associated enum case, null if not found.
         */
        @JvmStatic
        fun fromValue(value: String): Font? {
            // Scans every case; unknown or differently cased names give null.
            for (font in Font.values()) {
                if (font.value == value) {
                    return font
                }
            }
            return null
        }

        /**
         * Returns whether a field should be styled with an external font.
         * Relevant fields have to define a layout with the following values: `font` and `fontSize`.
         */
        @JvmStatic
        fun isExternalFontStyle(field: Field?): Boolean {
            val fieldLayout = field?.layout
            // Both font and fontSize are required; either alone, a missing layout or a null field
            // gives false.
            return fieldLayout != null && fieldLayout.fontSize != null && fieldLayout.font != null
        }
    }
}
