/*
 * Builds a BorderedPanelData from the JSONObject stored under "field_data" in a data map, reading
 * panel-level style values and then each entry of its items array through parseItemData. A missing
 * or non-object "field_data" returns a default instance. Keys absent from the JSON leave the
 * model's defaults in place. Items are told apart by their type string: a full item reads size,
 * padding, icon and text blocks, a divider keeps only its type, and any other type yields a
 * default item.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.BorderedPanelData
import com.gardafen.members.sdk.utils.extensions.asJsonObjectList

import org.json.JSONObject

object BorderedPanelDataParser {

    private const val BORDER_WIDTH_KEY = "borderWidth"
    private const val BORDER_COLOR_KEY = "borderColor"
    private const val CORNER_RADIUS_KEY = "cornerRadius"
    private const val COLOR_KEY = "color"
    private const val ITEMS_KEY = "items"
    private const val TYPE_KEY = "type"
    private const val WIDTH_KEY = "width"
    private const val HEIGHT_KEY = "height"
    private const val ICON_KEY = "icon"
    private const val TITLE_KEY = "title"
    private const val SUBTITLE_KEY = "subtitle"
    private const val DETAILS_KEY = "details"
    private const val PADDING_KEY = "padding"
    private const val TEXT_KEY = "text"
    private const val PARAMS_KEY = "params"
    private const val TEXT_ALIGNMENT_KEY = "textAlignemnt"
    private const val TEXT_COLOR_KEY = "textColor"
    private const val WIDTH_RELATIVE_TO_SCREEN_KEY = "widthRelativeToScreen"
    private const val ICON_NAME_KEY = "iconName"
    private const val LINKS_KEY = "links"

    fun parseData(data: HashMap<String, Any>): BorderedPanelData {
        val borderedPanelData = BorderedPanelData()

        (data["field_data"] as? JSONObject)?.run {
            // Each has() guard keeps BorderedPanelData's default when a key is absent, since
            // optInt would write 0 and optString an empty string; a present but non-numeric value
            // still becomes 0.
            if (has(BORDER_WIDTH_KEY)) {
                borderedPanelData.borderWidth = optInt(BORDER_WIDTH_KEY)
            }
            if (has(BORDER_COLOR_KEY)) {
                borderedPanelData.borderColor = optString(BORDER_COLOR_KEY)
            }
            if (has(CORNER_RADIUS_KEY)) {
                borderedPanelData.cornerRadius = optInt(CORNER_RADIUS_KEY)
            }
            if (has(COLOR_KEY)) {
                borderedPanelData.color = optString(COLOR_KEY)
            }
            if (has(ITEMS_KEY)) {
                // Items keep array order; if "items" exists but is not an array, optJSONArray
                // gives null and items is set to null.
                borderedPanelData.items = optJSONArray(ITEMS_KEY)?.run {
                    asJsonObjectList().map { parseItemData(it) }
                }
            }
        }

        return borderedPanelData
    }

    private fun parseItemData(itemDataJson: JSONObject): BorderedPanelData.BorderedPanelItemData {

        val borderedPanelItemData = BorderedPanelData.BorderedPanelItemData()

        val type = itemDataJson.optString(TYPE_KEY)

        // Entries whose type matches neither the ITEM nor the DIVIDER value come back as default
        // item data with nothing read.
        if (type == BorderedPanelData.BorderedPanelItemType.ITEM.value) {
            if (itemDataJson.has(TYPE_KEY)) {
                borderedPanelItemData.type = itemDataJson.optString(TYPE_KEY)
            }
            if (itemDataJson.has(WIDTH_KEY)) {
                borderedPanelItemData.width = itemDataJson.optInt(WIDTH_KEY)
            }
            if (itemDataJson.has(HEIGHT_KEY)) {
                borderedPanelItemData.height = itemDataJson.optInt(HEIGHT_KEY)
            }
            if (itemDataJson.has(PADDING_KEY)) {
                borderedPanelItemData.padding = itemDataJson.optString(PADDING_KEY)
            }

            // The icon is read only when "icon" holds an object; missing inner keys become empty
            // strings, including width, which is read as a string.
            itemDataJson.optJSONObject(ICON_KEY)?.run {
                borderedPanelItemData.icon = BorderedPanelData.BorderedPanelItemData.Icon(
                    optString(ICON_NAME_KEY),
                    optString(COLOR_KEY),
                    optString(WIDTH_KEY)
                )
            }

            itemDataJson.optJSONObject(TITLE_KEY)?.run {
                // isNull is true for a missing "text" and for JSON null, so such a title stays
                // unset instead of being built with empty text.
                if (!isNull(TEXT_KEY)) {
                    borderedPanelItemData.title = BorderedPanelData.BorderedPanelItemData.Title(
                        optString(TEXT_KEY),
                        optString(PARAMS_KEY)
                    )
                }
            }

            itemDataJson.optJSONObject(SUBTITLE_KEY)?.run {
                if (!isNull(TEXT_KEY)) {
                    borderedPanelItemData.subtitle =
                        BorderedPanelData.BorderedPanelItemData.Subtitle(
                            optString(TEXT_KEY),
                            optString(PARAMS_KEY),
                            optString(TEXT_ALIGNMENT_KEY),
                            optString(TEXT_COLOR_KEY),
                            optDouble(WIDTH_RELATIVE_TO_SCREEN_KEY)
                        )
                }
            }

            itemDataJson.optJSONObject(DETAILS_KEY)?.run {
                if (!isNull(TEXT_KEY)) {
                    borderedPanelItemData.details = BorderedPanelData.BorderedPanelItemData.Details(
                        optString(TEXT_KEY),
                        optString(PARAMS_KEY),
                        optString(TEXT_ALIGNMENT_KEY),
                        optString(TEXT_COLOR_KEY),
                        optJSONArray(LINKS_KEY)?.run { ScreenParser.parseLinks(asJsonObjectList(), null, null) }
                    )
                }
            }
        } else if (type == BorderedPanelData.BorderedPanelItemType.DIVIDER.value) {
            // Dividers carry only their type; size, icon and text fields keep their defaults.
            borderedPanelItemData.type = itemDataJson.optString(TYPE_KEY)
        }

        return borderedPanelItemData
    }
}
