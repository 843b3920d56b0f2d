package com.gardafen.members.sdk.ui

/**
 * Specifies the style of the background overlay. Can be any of the following:
 *  - dialog-stickersheet
 *  - dashed-border
 *  - drop-shadow
 *
 * This defaults to [BackgroundStyle.DIALOG_STICKERSHEET]. Note how related settings come with brief
 * explanations of their effects when used together:
 *  - [BackgroundStyle.DIALOG_STICKERSHEET]
 *      - opaque [backgroundColor], eg "#000000"
 *      - 50-80% [backgroundOverlayAlpha]
 *      - fully transparent [backgroundPanelColor], eg "#00000000"
 *  - [BackgroundStyle.DASHED_BORDER]
 *      - fully transparent [backgroundColor], eg "#00000000"
 *      - [backgroundPanelColor] fully transparent or matching background, usually; in the dashed-border design,
 *      they were styled with 0 opacity and backdrop blur filter. Blur isn't available in Android, for now.
 *      - 0 [backgroundOverlayAlpha]
 *      - borders, corners, and dashed appearance will be supported by a [ShapeDrawable] stroke in the
 *      UI implementation.
 *  - [BackgroundStyle.DROP_SHADOW]
 *      - [backgroundColor] mostly transparent, eg "#00000020"
 *      - 0 [backgroundOverlayAlpha], or possibly small like .05
 *      - use [elevation] in UI implementation to create a drop-shadow.
 */
enum class BackgroundStyle(val value: String) {
    /**
     * Hyphenated strings don't match the constant names, so valueOf would throw on them; parse
     * with fromValue.
     */
    DIALOG_STICKERSHEET("dialog-stickersheet"),
    DASHED_BORDER("dashed-border"),
    DROP_SHADOW("drop-shadow");

    companion object {
        @JvmStatic
        fun fromValue(value: String): BackgroundStyle? {
            // Unknown strings give null, so any default, such as DIALOG_STICKERSHEET, comes from
            // the caller.
            return values().find { it.value == value }
        }
    }
}
