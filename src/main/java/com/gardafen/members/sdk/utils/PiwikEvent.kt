/*
 * Models an analytics event with a category, an action, an event name, a clear-dimensions flag and
 * a list of dimensions, and builds it from JSON through its companion factory. fromJson creates
 * the event first and then appends each parsed dimension to the event's mutable list.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class PiwikEvent(
    val category: String,
    val action: String,
    val event: String,
    val clearDimensions: Boolean = true,
    val dimensions: ArrayList<PiwikDimension> = arrayListOf()
) {

    companion object Factory : JsonDeserializable<PiwikEvent> {
        const val KEY_CATEGORY = "category"
        const val KEY_ACION = "action"
        const val KEY_EVENT = "event"
        const val KEY_CLEAR_DIMENSIONS = "clearDimensions"
        const val KEY_DIMENSIONS = "dimensions"

        override fun fromJson(rawData: JSONObject): PiwikEvent {
            val category = rawData.optString(KEY_CATEGORY)
            // Action is the only required key: getString throws JSONException when it is missing,
            // while the other strings fall back to empty.
            val action = rawData.getString(KEY_ACION)
            val event = rawData.optString(KEY_EVENT)
            // A missing flag defaults to true, matching the constructor default.
            val clearDimensions = rawData.optBoolean(KEY_CLEAR_DIMENSIONS, true)
            val piwikEvent = PiwikEvent(category, action, event, clearDimensions)

            val dimensions = rawData.optJSONArray(KEY_DIMENSIONS)
            dimensions?.let {
                for (i in 0 until it.length()) {
                    val dimension = it.getJSONObject(i)
                    if (dimension != null) {
                        piwikEvent.dimensions.add(PiwikDimension.fromJson(dimension))
                    }
                }
            }

            return piwikEvent
        }
    }

    data class PiwikDimension(val id: Int, val value: String, val fieldName: String) {
        companion object Factory : JsonDeserializable<PiwikDimension> {
            override fun fromJson(rawData: JSONObject): PiwikDimension {
                // Missing keys give id 0 and empty strings rather than an error.
                val id = rawData.optInt("id")
                val value = rawData.optString("value")
                val fieldName = rawData.optString("fieldName")

                return PiwikDimension(id, value, fieldName)
            }
        }
    }
}
