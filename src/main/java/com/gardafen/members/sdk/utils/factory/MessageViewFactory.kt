/*
 * Picks a chat bubble view for one message field and attaches it to a container at a given
 * position. The choice goes first by the field's params, then by the "type" inside its
 * "attachment" data object, and falls back to a plain text bubble when neither decides.
 */
package com.gardafen.members.sdk.utils.factory

import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.views.chat.MessagingBubbleImage
import com.gardafen.members.sdk.views.chat.MessagingBubbleOther
import com.gardafen.members.sdk.views.chat.MessagingBubbleText
import com.gardafen.members.sdk.views.chat.TextChatBubbleMessaging

import java.util.ArrayList

import org.json.JSONObject

class MessageViewFactory {

    companion object {

        const val TYPE = "messageRoomBubble"
        const val PARTICIPANT_KEY = "participant"

        /**
         * A field carrying any one of these params is shown as a system message bubble, whatever
         * attachment it has.
         */
        private val SYSTEM_MESSAGE_PARAMS = arrayOf(
            "TDFieldOptionMessagingAutoResponse",
            "TDFieldOptionMessagingActionList",
            "TDFieldOptionMessagingSystem"
        )

        fun createMessageBubble(
            activity: ActivityBase,
            root: ViewGroup,
            field: Field,
            position: Int,
            controller: BaseViewController,
        ): Boolean {
            val attachmentData = Misc.fieldDataObject(field, "attachment")
            val params = field.params
            // The order of these branches matters: the system check runs first, so a system
            // message with a "preview" attachment still gets MessagingBubbleText. Attachments with
            // an unknown type, and attachment data without a "type" key, fall through to
            // TextChatBubbleMessaging.
            val bubble = when {
                checkIsSystemMessage(params) -> {
                    MessagingBubbleText(activity, field, controller)
                }
                attachmentData is JSONObject && attachmentData.has("type") -> {
                    when(attachmentData.optString("type")) {
                        "preview" -> MessagingBubbleImage(activity, field, controller)
                        "document" -> MessagingBubbleOther(activity, field, controller)
                        else -> TextChatBubbleMessaging(activity, field, controller)
                    }
                }
                else -> {
                    TextChatBubbleMessaging(activity, field, controller)
                }
            }
            UIFactory.Helpers.addToRootView(
                bubble,
                root,
                position
            )
            // Field layout params are applied only when the root is a ConstraintLayout.
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(activity, field)
            }
            // The result is true on every path, since each branch builds and adds a bubble.
            return true
        }

        /**
         * True when at least one of the field's params is in SYSTEM_MESSAGE_PARAMS. Duplicates or
         * extra params do not change the result.
         */
        private fun checkIsSystemMessage(params: ArrayList<String>) =
            SYSTEM_MESSAGE_PARAMS.intersect(params).isNotEmpty();
    }
}
