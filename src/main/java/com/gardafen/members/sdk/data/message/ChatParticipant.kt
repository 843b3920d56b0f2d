/*
 * Holds one chat participant and builds it from a JSON object through the Factory companion, which
 * also supplies a fixed participant with an empty id and empty colors for automatic replies.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class ChatParticipant(
    val id: String,
    val avatarUrl: String?,
    val name: String,
    val type: String,
    val avatarColor: String,
    val avatarTextColor: String,
) {
    companion object Factory : JsonDeserializable<ChatParticipant> {
        internal const val AVATAR_COLOR_KEY: String = "avatar_color"
        internal const val AVATAR_TEXT_COLOR_KEY: String = "avatar_text_color"
        const val SYSTEM_USER_TYPE: String = "SystemUser"

        /**
         * The name falls back to an empty string when no localized "System" text is found.
         */
        val AUTO_RESPONSE_PARTICIPANT: ChatParticipant = ChatParticipant(
            "",
            null,
            StringUtils.localized("System") ?: "",
            "",
            "",
            ""
        )

        /**
         * A missing participantId becomes "-1" and a missing text key becomes an empty string
         * through optString, but a missing imageUrl makes getString throw a JSONException.
         */
        override fun fromJson(rawData: JSONObject) = ChatParticipant(
            id = rawData.optInt("participantId", -1).toString(),
            avatarUrl = rawData.getString("imageUrl"),
            name = rawData.optString("name"),
            type = rawData.optString("type"),
            avatarColor = rawData.optString(AVATAR_COLOR_KEY),
            avatarTextColor = rawData.optString(AVATAR_TEXT_COLOR_KEY),
        )
    }
}
