/*
 * Contract for building a T from a JSONObject. fromJsonOrNull yields null for null input or any
 * failure.
 */
package com.gardafen.members.sdk.utils.json

import org.json.JSONException
import org.json.JSONObject

interface JsonDeserializable<T> {
    @Throws(JSONException::class)
    fun fromJson(rawData: JSONObject): T

    fun fromJsonOrNull(rawData: JSONObject?): T? =
        runCatching {
            rawData?.let {
                fromJson(it)
            }
        }.getOrNull()
}
