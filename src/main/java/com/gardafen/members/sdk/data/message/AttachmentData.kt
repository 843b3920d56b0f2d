/*
 * Reads one message attachment from optional JSON. Every string is null when the object is null,
 * and empty when a key is missing.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.ScreenParser
import org.json.JSONObject

/**
 * Equality uses only rawObject, and JSONObject compares by identity.
 */
data class AttachmentData(
    private val rawObject: JSONObject?
) {
    val type = rawObject?.optString(TYPE_KEY)
    val url = rawObject?.optString(URL_KEY)
    val description = rawObject?.optString(DESCRIPTION_KEY)
    val attachmentExtension = rawObject?.optString(MESSAGE_ATTACHMENT_EXTENSION)
    val action: Action? = ScreenParser.parseAction(rawObject?.optJSONObject(ACTION_KEY))

    /**
     * Divides fileSize by 1048576, so 2621440 gives 2.5; a missing key gives NaN from optDouble.
     */
    val fileSize: Double
        get() = if (rawObject == null) 0.0 else rawObject.optDouble(FILE_SIZE_KEY) / (1024 * 1024)

    companion object {
        const val TYPE_KEY = "type"
        const val URL_KEY = "url"
        const val DESCRIPTION_KEY = "description"
        const val MESSAGE_ATTACHMENT_EXTENSION = "messageAttachmentExtension"
        const val ACTION_KEY = "action"
        const val FILE_SIZE_KEY = "fileSize"

        const val ATTACHMENT_TYPE_IMAGE = "preview"
        const val ATTACHMENT_TYPE_DOCUMENT = "document"

        const val ATTACHMENT_KEY = "attachment"
    }
}
