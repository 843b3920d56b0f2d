/*
 * Shows a chat participant's avatar inside a frame inflated from one layout. Each of the three
 * constructors inflates that same layout. setAvatarImage picks one of three results: a built-in
 * logo when there is no participant, the remote avatar when a usable URL exists, or the
 * participant's initials when the URL is missing or the load fails.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.views.TdAvatarInitials
import com.gardafen.members.sdk.views.WebImageView
import com.gardafen.members.sdk.utils.imageloader.OnFailListener

class AvatarView : FrameLayout {

    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.gardafen_messaging_avatar, this)
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        inflate(getContext(), R.layout.gardafen_messaging_avatar, this)
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyle: Int) : super(ctx, attrs, defStyle) {
        inflate(getContext(), R.layout.gardafen_messaging_avatar, this)
    }

    fun setAvatarImage(participant: ChatParticipant?) {
        val wivAttachmentAvatar = findViewById<WebImageView>(R.id.wivAttachmentAvatar)
        // A null participant gets the static logo, and no initials are shown.
        if (participant == null) {
            wivAttachmentAvatar.loadStaticImage(R.drawable.ic_chat_td_logo)
        } else {
            val url = participant.avatarUrl
            // The literal string "null" counts as a missing URL, the same as a Kotlin null.
            if (url != null && url != "null") {
                wivAttachmentAvatar.loadImageWithUrl(url, object : OnFailListener {
                    override fun onFailure() {
                        // The failure callback uses the qualified this@AvatarView because a plain
                        // this would refer to the anonymous listener.
                        onAvatarError(this@AvatarView, wivAttachmentAvatar, participant)
                    }
                }, false)
            } else {
                onAvatarError(this, wivAttachmentAvatar, participant)
            }
        }
    }

    private fun onAvatarError(avatarView: AvatarView, wivAttachmentAvatar: WebImageView, participant: ChatParticipant) {
        val tdTvInitials = avatarView.findViewById<TdAvatarInitials>(R.id.tdTvInitials)
        tdTvInitials.visibility = View.VISIBLE
        // INVISIBLE hides the image but keeps its space, so the initials take its place and the
        // layout does not shift.
        wivAttachmentAvatar.visibility = View.INVISIBLE
        tdTvInitials.setInitials(participant)
    }

    fun loadStaticImage(@DrawableRes resId: Int) {
        val wivAttachmentAvatar = findViewById<WebImageView>(R.id.wivAttachmentAvatar)
        wivAttachmentAvatar.loadStaticImage(resId)
    }
}
