/*
 * Reads a chat action from optional JSON: its label texts and colours, an enabled flag, an Action
 * and an optional tooltip. Every value is null when the object is null.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.ScreenParser
import org.json.JSONObject

data class ChatActionData(
    private val rawObject: JSONObject?
) {
    /**
     * optString returns an empty string, not null, for a missing key.
     */
    val text: String? = rawObject?.optString(TEXT_KEY)
    val textColor: String? = rawObject?.optString(TEXT_COLOR_KEY)
    val actionText: String? = rawObject?.optString(ACTION_TEXT_KEY)
    val actionTextColor: String? = rawObject?.optString(ACTION_TEXT_COLOR_KEY)
    /**
     * Defaults to true when the key is absent; it is the only writable property.
     */
    var isEnabled: Boolean? = rawObject?.optBoolean(IS_ENABLED_KEY, true)
    val action: Action? = ScreenParser.parseAction(rawObject?.optJSONObject(ACTION_KEY))
    val tooltipData: TooltipData? = parseTooltip()

    private fun parseTooltip(): TooltipData? {
        // Null unless tooltip is a JSON object.
        return rawObject?.optJSONObject(TOOLTIP_KEY)?.let { TooltipData(it) }
    }

    companion object {
        const val ACTIONS_KEY = "actions"

        private const val TEXT_KEY = "text"
        private const val TEXT_COLOR_KEY = "textColor"
        private const val ACTION_TEXT_KEY = "actionText"
        private const val ACTION_TEXT_COLOR_KEY = "actionTextColor"
        private const val IS_ENABLED_KEY = "isEnabled"
        private const val ACTION_KEY = "action"
        private const val TOOLTIP_KEY = "tooltip"
    }
}
