/*
 * Draws one row of a bordered panel: title, subtitle and details text plus an icon, inflated from
 * one layout into this ConstraintLayout. The constructor inflates the layout and sets default
 * fonts; the caller then styles each part through the setters before adding the row to a parent.
 * No child view is cached, so every setter looks its view up by id on each call and works as soon
 * as construction ends. Links in the details text are handed to the controller actions passed to
 * the constructor.
 */
package com.gardafen.members.sdk.views.borderedpanel

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.setLinks
import com.gardafen.members.sdk.views.TDTextView

class BorderedPanelItemView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
        private val controllerActions: IFieldControllerActions
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // Inflation must come first, because the font calls below and every setter find their
        // views among the inflated children.
        inflate(context, R.layout.gardafen_bordered_panel_item, this)

        // These regular fonts are defaults; the panel view may later replace them with a medium
        // font for items marked bold.
        setTitleFont(TDFonts.regularFont().withMediumBodySize(context))
        setSubtitleFont(TDFonts.regularFont().withRegularBodySize(context))
        setDetailsFont(TDFonts.regularFont().withRegularBodySize(context))

        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun setTitleVisible(isVisible: Boolean) {
        findViewById<TDTextView>(R.id.titleTdTextView).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setTitle(title: String?) {
        findViewById<TDTextView>(R.id.titleTdTextView).text = title
    }

    fun setTitleFont(font: TDFont) {
        TDFont.setFont(this.findViewById(R.id.titleTdTextView), font)
    }

    fun setSubtitleVisible(isVisible: Boolean) {
        findViewById<TDTextView>(R.id.subtitleTdTextView).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setSubtitle(subtitle: String?) {
        findViewById<TDTextView>(R.id.subtitleTdTextView).text = subtitle
    }

    fun setSubtitleFont(font: TDFont) {
        TDFont.setFont(this.findViewById(R.id.subtitleTdTextView), font)
    }

    fun setSubtitleTextColor(@ColorInt color: Int) {
        findViewById<TDTextView>(R.id.subtitleTdTextView).setTextColor(color)
    }

    fun setSubtitleGravity(gravity: Int) {
        findViewById<TDTextView>(R.id.subtitleTdTextView).gravity = gravity
    }

    fun setSubtitleRelativeWidth(relativeWidth: Float) {
        findViewById<TDTextView>(R.id.subtitleTdTextView).apply {
            // The cast assumes ConstraintLayout params. A percent such as 0.5, meaning half the
            // parent width, only sets the width when the layout gives the subtitle a
            // match-constraint width in percent mode.
            setLayoutParams((layoutParams as LayoutParams).also { params ->
                params.matchConstraintPercentWidth = relativeWidth
            })
            invalidate()
            requestLayout()
        }
    }

    fun setDetailsVisible(isVisible: Boolean) {
        findViewById<TDTextView>(R.id.detailsTdTextView).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setDetails(details: String?) {
        findViewById<TDTextView>(R.id.detailsTdTextView).text = details
    }

    fun setDetailsFont(font: TDFont) {
        TDFont.setFont(this.findViewById(R.id.detailsTdTextView), font)
    }

    fun setDetailsTextColor(@ColorInt color: Int) {
        findViewById<TDTextView>(R.id.detailsTdTextView).setTextColor(color)
    }

    fun setDetailsGravity(gravity: Int) {
        findViewById<TDTextView>(R.id.detailsTdTextView).gravity = gravity
    }

    fun setDetailsLinks(links: List<Link>) {
        findViewById<TDTextView>(R.id.detailsTdTextView).setLinks(links, controllerActions = controllerActions)
    }

    fun setIconVisible(isVisible: Boolean) {
        findViewById<ImageView>(R.id.iconImageView).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setIconFromResourceName(resourceName: String) {
        // getIdentifier looks a name such as "ic_info" up among this app's drawables and returns 0
        // when none exists, in which case the icon keeps whatever image it already had.
        resources.getIdentifier(resourceName, "drawable", context.packageName).also { resId ->
            if (resId != 0) {
                findViewById<ImageView>(R.id.iconImageView).setImageResource(resId)
            }
        }
    }

    fun setIconWidth(width: Int) {
        findViewById<ImageView>(R.id.iconImageView).layoutParams.apply {
            // The value is in dp and converted to px. The params object is changed in place, so
            // the new width applies at the next layout pass, such as when the row is first
            // attached.
            this.width = DimensionUtils.dpToPx(context, width)
        }
    }

    fun setIconColorFilter(@ColorInt color: Int) {
        findViewById<ImageView>(R.id.iconImageView).setColorFilter(color)
    }
}
