/*
 * Wraps a Field in a ChatMessageData once and exposes three of its values through getters that ask
 * data again on every read.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Field

data class ChatMessage(private val field: Field) {
    val data = ChatMessageData(field)

    val messageId: Int? get() {
        return data.getMessageId()
    }

    val participantId: String? get() {
        return data.participantId
    }

    val attachmentData: AttachmentData? get() {
        return data.getAttachmentData()
    }
}
