/*
 * Holds a file delivered as JSON: its name, its base64 text, and the source object. fromJson
 * requires both keys, because getString throws JSONException when either one is missing.
 */
package com.gardafen.members.sdk.data

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

class Base64File(
    val filename: String,
    val base64Content: String,
    val rawData: JSONObject
) {

    /**
     * Takes the text after the last dot, or an empty string when there is no dot. For example,
     * "report.tar.gz" gives "gz".
     */
    val extension: String = filename.substringAfterLast(".", "")

    companion object JsonDeserializer : JsonDeserializable<Base64File> {

        private const val KEY_FILENAME = "filename"
        private const val KEY_BASE64_CONTENT = "base64_content"

        @JvmStatic
        override fun fromJson(rawData: JSONObject) : Base64File {
            val filename = rawData.getString(KEY_FILENAME)
            val base64Content = rawData.getString(KEY_BASE64_CONTENT)

            return Base64File(filename, base64Content, rawData)
        }
    }

}
