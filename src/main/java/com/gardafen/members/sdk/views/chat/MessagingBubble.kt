package com.gardafen.members.sdk.views.chat

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant

/**
 * A message of a message room: the field it was built from, the message data read from that
 * field, and its sender's avatar.
 */
interface MessagingBubble {
    val chatMessage: ChatMessage
    val viewField: Field

    /**
     * Shows the participant's avatar image, or its initials when it has none.
     */
    fun setAvatarImage(participant: ChatParticipant?)

    /**
     * Shows the bundled drawable of that name as the avatar.
     */
    fun setAvatarImage(fileName: String)
}
