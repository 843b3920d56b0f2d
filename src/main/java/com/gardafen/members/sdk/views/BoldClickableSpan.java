/*
 * Clickable text span that draws its text bold and without underline, in a normal color or a
 * highlight derived from it while setPressed(true) is in effect; subclasses supply onClick.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.TDFonts;

public abstract class BoldClickableSpan extends ClickableSpan {

    private int colorNormal = Color.BLACK;
    /**
     * Derived from black when the field is initialized; the color constructor derives it from
     * the given color.
     */
    private int colorPressed = ColorUtils.getHighlightColor(colorNormal);

    /**
     * Keeps black and its highlight from the field initializers.
     */
    public BoldClickableSpan() {

    }

    public BoldClickableSpan(int color) {
        colorNormal = color;
        colorPressed = ColorUtils.getHighlightColor(color);
    }

    private boolean isPressed;

    public void setPressed(boolean isSelected) {
        isPressed = isSelected;
    }

    @Override
    public void updateDrawState(TextPaint ds) {

        super.updateDrawState(ds);

        // The pressed flag is read only here, so a change appears on the next redraw of the text.
        ds.setColor(isPressed ? colorPressed : colorNormal);
        ds.setUnderlineText(false);
        // Bold
        ds.setTypeface(TDFonts.regularFont().inBold().getTypeface());
    }

}
