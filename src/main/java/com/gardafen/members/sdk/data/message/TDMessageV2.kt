/*
 * Wraps one message inbox JSON entry, reading every field once at construction with opt defaults,
 * then setting the base class's updatedAt, viewed and id in init.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.utils.formatDateForMessageInbox
import org.json.JSONObject

data class TDMessageV2(
    override val rawData: JSONObject
) : TDMessageBase(rawData) {

    companion object {
        private const val ID_PREFIX = "MV2"
    }

    /**
     * Defaults to -1 when the key is absent, which gives the id MV2-1.
     */
    val messageRoomId: Int = rawData.optInt("message_room_id", -1)
    val title: String = rawData.optString("title")
    val subtitle: String = rawData.optString("subtitle")
    val providerName = obtainProviderName()
    val avatarUrl: String = rawData.optString("thumbnail_url")
    val avatarColor: String = rawData.optString("avatar_color")
    val avatarTextColor: String = rawData.optString("avatar_text_color")
    private val cellType: String = rawData.optString("cell_type")

    /**
     * True for a placeholder cell that stands for having no conversations rather than for a real
     * room.
     */
    val isEmpty: Boolean
        get() = cellType == "no_conversations"

    init {
        updatedAt = rawData.optString("message_date").formatDateForMessageInbox()
        // A missing read flag counts as already viewed.
        viewed = rawData.optBoolean("read", true)
        id = ID_PREFIX + messageRoomId.toString()
    }

    /**
     * Null without a consultation object; missing name parts become empty strings, so a first name
     * alone yields a trailing space.
     */
    private fun obtainProviderName(): String? {
        val consultation = rawData.optJSONObject("consultation") ?: return null
        return "${consultation.optString("provider_first_name")} ${consultation.optString("provider_last_name")}"
    }

    override fun equals(other: Any?): Boolean {
        if (other is TDMessageV2) {
            return messageRoomId == other.messageRoomId
        }
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return super.hashCode() + messageRoomId
    }

}
