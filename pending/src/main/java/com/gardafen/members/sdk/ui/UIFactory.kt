package com.gardafen.members.sdk.ui

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.views.CallToActionButton

private const val CONTAINER_VALUE = 1100

/**
 * Only a TextView or a CallToActionButton's label is styled. Any other view is ignored.
 */
public fun setFontStyle(fieldView: View, layout: Layout) {
    val lView = when(fieldView) {
            is TextView -> fieldView
            is CallToActionButton -> fieldView.label
            else -> return
        }

    layout.font?.apply {
        lView.typeface = this.toTypeface()
    }
    layout.fontSize?.run {
        val textSize = this.toFloat()
        val textSizeMax = layout.fontSizeMax
        if (textSizeMax != null ) {
            val textSizeMaxF = textSizeMax.toFloat()
            // Never below textSize, so the allowed scale is at least 1.
            val maxedTextSizeF = if (textSizeMaxF < textSize) textSize else textSizeMaxF

            val resources = lView.context.resources
            val displayMetrics = resources.displayMetrics
            // Example: fontSize 16 and fontSizeMax 20 allow a scale of 1.25. With a system scale
            // of 1.5, the text becomes 16 × density × 1.25 px.
            var fontScale = (maxedTextSizeF / textSize)
            val scaledDensity = displayMetrics.scaledDensity
            val density = displayMetrics.density
            val densityRelation =  scaledDensity / density
            // The system font scale is capped by the ratio allowed through fontSizeMax
            fontScale = if (densityRelation > fontScale) fontScale else densityRelation

            // Pixels are used because the scale is applied by hand. SP would apply the system font
            // scale a second time.
            lView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * density * fontScale )
        } else {
            lView.run {
                // With no maximum, the system font scale applies without a cap.
                setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            }
        }
    }
    layout.textAlign?.apply {
        when(this) {
            TextAlign.LEFT -> lView.gravity = Gravity.LEFT
            TextAlign.CENTER -> lView.gravity = Gravity.CENTER
            TextAlign.RIGHT -> lView.gravity = Gravity.RIGHT
        }
    }
    layout.letterSpacing?.run {
        lView.letterSpacing = this.toFloat()
    }
    layout.lineHeight?.run {
        // lineHeight acts as a multiplier, with no added spacing.
        lView.setLineSpacing(0F, this.toFloat())
    }
}
