/*
 * Shows a participant's initials on a filled circle. The constructor centres the text and sets the
 * initials font once. Each setInitials call then sets the text, the circle colour and the text
 * colour from a ChatParticipant. A null participant only clears the text.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.message.ChatParticipant;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.extensions.StringUtils;

/**
 * Round avatar that shows a chat participant's initials, in the participant's avatar colours,
 * where no avatar image can be shown.
 */
public class TdAvatarInitials extends TDTextView {

    public TdAvatarInitials(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        TDFont.setFont(this, TDFonts.initialsFont());
    }

    public void setInitials(ChatParticipant participant) {
        if (participant == null) {
            setText("");
            return;
        }
        setText(StringUtils.getInitials(participant.getName()));
        // A new oval drawable is built on each call, so each bubble gets its own background in
        // that participant's colour.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ColorUtils.colorForColorString(getContext(), participant.getAvatarColor()));
        setBackground(circle);
        setTextColor(ColorUtils.colorForColorString(getContext(), participant.getAvatarTextColor()));
    }
}
