/*
 * Shows a person as a horizontal row made of a square avatar followed by the title text. The
 * avatar is a loaded image when field.image is non-blank, otherwise a purple circle holding
 * initials taken from the title. The view is display-only: it returns no value, ignores set
 * requests, and assigns itself to field.view at the end of init.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.getInitials
import com.gardafen.members.sdk.utils.imageloader.ImageLoader

class PersonThumbnailView(context: Context, override val field: Field) : LinearLayout(context), FieldValueHandler {

    /**
     * Holds either a TDTextView with initials or an ImageView, chosen in init by whether
     * field.image is blank; both lateinit fields are assigned before init finishes.
     */
    private lateinit var personAvatarView: View
    private lateinit var titleTdTextView: TDTextView

    companion object {
        const val TYPE = "personThumbnail"

        /**
         * Adds the view to the root at the given position; field layout params are applied only
         * for a ConstraintLayout root, and the result is always true.
         */
        fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
            val consultantView = PersonThumbnailView(context, field)
            val tdView = consultantView
            UIFactory.Helpers.addToRootView(tdView, root, position)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }

    override fun getFieldValue(): Any? {
        return null
    }

    override fun setFieldValue(value: Any?) {
    }

    override fun conditionalFieldAction() {

    }

    override fun getBottomMargin(): Int {
        return 0
    }

    override fun onConfigurationChanged() {

    }


    init {
        layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            val horizontalMargin = DimensionUtils.dpResToPx(context, R.dimen.gardafen_general_horizontal_margin)
            val verticalMargin = DimensionUtils.dpResToPx(context, R.dimen.gardafen_person_thumbnail_vertical_margin)
            setMargins(horizontalMargin, verticalMargin, horizontalMargin, 0)
        }
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        val imageUrl = field.image

        // A blank URL, including one made only of whitespace, switches to the initials
        // placeholder.
        if (imageUrl.isBlank()) {
            personAvatarView = TDTextView(context, null).apply {
                background = ContextCompat.getDrawable(context, R.drawable.gardafen_bg_circle_purple)
                gravity = Gravity.CENTER
                text = field.title.getInitials()
                setTextColor(Color.WHITE)
                TDFont.setFont(this, TDFonts.regularFont())
                // The initials are excluded from accessibility, leaving the title text as the
                // readable label.
                setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
            }
        } else {
            personAvatarView = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // The context is cast to MainActivity, so this branch requires the view to be
                // created from that activity.
                ImageLoader.loadImage((context as MainActivity), imageUrl, this, null, false, true)
            }
        }

        // Width and height both use the icon size dimension, which keeps the avatar square in both
        // branches.
        val personAvatarSizePx = DimensionUtils.dpResToPx(context, R.dimen.gardafen_icon_size)
        personAvatarView.layoutParams = LinearLayout.LayoutParams(personAvatarSizePx, personAvatarSizePx).apply {
            setMargins(0, 0, DimensionUtils.dpResToPx(context, R.dimen.gardafen_person_thumbnail_avatar_horizontal_margin), 0)
        }
        addView(personAvatarView)

        titleTdTextView = TDTextView(context, null).apply {
            text = field.title
            setTextColor(Color.BLACK)
            TDFont.setFont(this, TDFonts.regularFont().withMediumBodySize(context))
        }
        addView(titleTdTextView)
        
        // Set default accessibility
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        
        // Set the view in the field
        field.view = this
    }
}
