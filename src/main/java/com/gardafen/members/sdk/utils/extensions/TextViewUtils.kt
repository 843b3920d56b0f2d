/*
 * Turns the parts of a TextView's text that match given links into styled spans. setLinks keeps
 * only links that are valid and whose text appears in the view, sets the view's movement method
 * from getMovementMethodForLink, and takes a span from getSpanForLink: bold text or a clickable
 * span that opens the URL through controllerActions. It then puts the spannable text back on the
 * view.
 */
package com.gardafen.members.sdk.utils.extensions

import android.graphics.Color
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.CharacterStyle
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.utils.AutoSelectLinkMovementMethod
import com.gardafen.members.sdk.utils.CustomTypefaceSpan
import com.gardafen.members.sdk.utils.LinkTouchMovementMethod
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.views.BoldClickableSpan

/**
 * Uses the regular font's typeface when the view has none; the size is the view's textSize.
 */
val TextView.tdFont: TDFont
    get() = TDFont(typeface ?: TDFonts.regularFont().typeface, textSize)

/** Ajusta um [TextView] para se comportar como um link. */
fun TextView.setLinks(
    links: List<Link>,
    @ColorInt linkColor: Int = Color.parseColor("#005c95"),
    controllerActions: IFieldControllerActions
) {
    val string = this.text
    if (string != null) {
        val spannableString = SpannableString(string)
        // Keeping only links found in the text means indexOf below never returns -1.
        val validLinks = links.filter {
            it.isValid() && spannableString.contains(it.string)
        }
        if (validLinks.isEmpty()) {
            return
        }

        for (link in validLinks) {
            // Set on every pass, so the method picked for the last valid link is the one left on
            // the view.
            movementMethod = getMovementMethodForLink(link)
            val tdFont = TDFont(typeface ?: TDFonts.regularFont().typeface, textSize)
            val span = getSpanForLink(link, linkColor, tdFont, controllerActions) ?: continue
            // Only the first occurrence is styled; for example, "Terms" at index 10 spans 10 to
            // 15.
            val start = spannableString.indexOf(link.string)
            spannableString.setSpan(span, start, start + link.string.length, 33)
        }
        setText(spannableString, TextView.BufferType.SPANNABLE)
    }
}

/**
 * The checks run in order, so internal actions win over bold, and any other valid link gets a new
 * LinkTouchMovementMethod.
 */
private fun getMovementMethodForLink(link: Link): MovementMethod? = when {
    link.isInternalAction() -> AutoSelectLinkMovementMethod.getInstance()
    link.isBold() -> LinkMovementMethod.getInstance()
    link.isValid() -> LinkTouchMovementMethod()
    else -> null
}

private fun getSpanForLink(
    link: Link,
    @ColorInt linkColor: Int,
    currentFont: TDFont,
    controllerActions: IFieldControllerActions
): CharacterStyle? = when {
    // With no span, setLinks skips the link, but its movement method has already been set.
    link.isInternalAction() -> null
    link.isBold() -> CustomTypefaceSpan(currentFont.inBold().typeface)
    link.isValid() -> object : BoldClickableSpan(linkColor) {
        override fun onClick(textView: View) {
            controllerActions.openUrl(link.url)
        }
    }
    else -> null
}
