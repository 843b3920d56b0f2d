/*
 * Reads tooltip text from optional JSON; text is null only when the object is null.
 */
package com.gardafen.members.sdk.data.message

import org.json.JSONObject

data class TooltipData(private val rawObject: JSONObject?) {

    companion object {
        private const val TEXT_KEY = "text"
    }

    val text: String? = rawObject?.optString(TEXT_KEY)
}
