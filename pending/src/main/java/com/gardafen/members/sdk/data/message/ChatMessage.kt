package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Field

/**
 * data is built once from field and the getters read from it. Equality uses field only.
 */
data class ChatMessage(private val field: Field) {
    val data = ChatMessageData(field)

    fun getMessageId(): Int? {
        return data.messageId
    }

    fun getParticipantId(): String? {
        return data.participantId
    }

    fun getAttachmentData(): AttachmentData? {
        return data.attachmentData
    }
}
