/*
 * Reads a chat message's values out of a Field through Misc.fieldDataObject. The four properties
 * are read once when the object is built. The message id, attachment and actions are read again on
 * each call, and their JSON values are turned into AttachmentData and ChatActionData objects.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.Misc
import org.json.JSONArray
import org.json.JSONObject

data class ChatMessageData(private val field: Field) {

    companion object {
        internal const val BUBBLE_TIMESTAMP_KEY: String = "bubbleTimestamp"
        internal const val BUBBLE_TIMESTAMP_COLOR_KEY: String = "timestampLabelColor"
    }

    /**
     * toString is called on the nullable Int, so a missing value becomes the text "null" rather
     * than a null, and a non-Int value throws on the cast.
     */
    val participantId: String = (Misc.fieldDataObject(field, "participantId") as Int?).toString()
    val timestamp: String? = Misc.fieldDataObject(field, BUBBLE_TIMESTAMP_KEY)?.let { it as String }
    val isFirstUnread: Boolean = Misc.fieldDataObject(field, "isFirstUnread")?.let { it as Boolean } ?: false
    val timestampTextColor: String? = Misc.fieldDataObject(field, BUBBLE_TIMESTAMP_COLOR_KEY)?.let { it as String }

    /**
     * Tries the "message_id" key first, then "messageId"; if neither holds an Int, the result is
     * null.
     */
    fun getMessageId(): Int? {
        var messageId = Misc.fieldDataObject(field, "message_id")
        if (messageId is Int) return messageId

        messageId = Misc.fieldDataObject(field, "messageId")
        if (messageId is Int) return messageId

        return null
    }

    fun getAttachmentData(): AttachmentData? {
        val data = Misc.fieldDataObject(field, "attachment")
        return (data as? JSONObject)?.let { AttachmentData(it) }
    }

    /**
     * Null when "actions" is not a JSONArray; an empty array gives an empty list.
     */
    fun getActionsData(): List<ChatActionData>? {
        var actionsData: ArrayList<ChatActionData>? = null

        val data = Misc.fieldDataObject(field, "actions")
        if (data is JSONArray) {
            actionsData = arrayListOf()
            for (i in 0 until data.length()) {
                val itemJson = data.optJSONObject(i)
                val actionItemData = ChatActionData(itemJson)
                actionsData.add(actionItemData)
            }
        }

        return actionsData
    }
}
