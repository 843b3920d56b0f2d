package com.gardafen.members.sdk.views

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDFonts

import java.util.ArrayList

/**
 * A custom view representing the carousel
 */
class CustomCarousel(activity: Activity, field: Field) : CustomCarouselBase(activity, field) {
    /**
     * Declared above the init block so the list already exists when setDataArray fills it; moving
     * it below init would leave it unset there.
     */
    private val pages = ArrayList<CarouselPage>()

    companion object {
        // field type
        var TYPE = "carousel"

        // factory method
        fun create(context: ActivityBase, root: ViewGroup, field: Field, position: Int): Boolean {
            val carousel = CustomCarousel(context, field) // our carousel instance
            // add carousel view to root view
            UIFactory.Helpers.addToRootView(carousel, root, position)
            // enforce layout params
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }

    /**
     * Page data must be built first, because setUpCarousel receives its count from pages.size.
     */
    init {
        // Create carousel pages data
        setDataArray()
        // Create carousel on view
        setUpCarousel(pages.size)
    }

    /**
     * Create carousel pages data
     */
    private fun setDataArray() {
        // Only true when there is at least one option; with no options no pages are built.
        if (field.options.size - 1 >= 0) {
            for (i in field.options.indices) {
                val option = field.options[i]
                var labelText: CharSequence? = null
                // Markdown wins when both the Markdown and HTML params are present.
                if (field.params.contains("TDFieldOptionMarkdown")) {
                    labelText = Misc.setTextWithMarkdown(activity, null, option.text)
                } else if (field.params.contains("TDFieldOptionHTML")) {
                    labelText = Html.fromHtml(option.text)
                } else if (option.text != null) {
                    labelText = option.text
                }
                // Black unless the field gives a non-empty colour string; every page gets the same
                // colour.
                var textColor = Color.BLACK
                if (field.textColor.isNotEmpty())
                    textColor = ColorUtils.colorForColorString(activity, field.textColor)
                pages.add(
                    CarouselPage(
                        labelText,
                        option.value,
                        textColor
                    )
                )
            }
        }
    }

    /**
     * Create carousel pages
     * All the pages must be created from the layout
     */
    override fun createPages(): ArrayList<View> {
        val pageViews = ArrayList<View>()

        // Create views from data
        for (page in pages) {
            // inflate page layout
            val pageView = activity!!.layoutInflater.inflate(R.layout.gardafen_carousel_page, null)

            // Setup page text
            val pageTextView = pageView.findViewById<TextView>(R.id.carousel_text)
            pageTextView.text = page.text
            pageTextView.setTextColor(page.textColor)
            
            // setup letter spacing - API level 21+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pageTextView.letterSpacing = Misc.getDefaultLetterSpacing(context)
            }

            // Add author for page
            if (page.author.isNotEmpty()) {
                val pageAuthorTextView = pageView.findViewById<TextView>(R.id.carousel_author)
                // The author is shown with a leading dash, so "X" renders as "-X".
                pageAuthorTextView.text = "-" + page.author
                // Setup page text
                pageAuthorTextView.setTextColor(page.textColor)
                // setup letter spacing - API level 21+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    pageAuthorTextView.letterSpacing = Misc.getDefaultLetterSpacing(context)
                }
            } else {
                // GONE, not INVISIBLE, so a page without an author reserves no space for that
                // line.
                pageView.findViewById<View>(R.id.carousel_author).visibility = View.GONE
            }

            pageViews.add(pageView)
        }

        return pageViews
    }

    /**
     * Handle pages on resize
     */
    override fun onConfigurationChanged() {
        // Nothing to re-measure before the carousel exists
        if (carousel == null)
            return

        // reset height to re-measure
        carousel.height = 0

        // Remeasure pages
        for (pageView in carousel.pages) {
            // Reapply font
            val pageTextView = pageView.findViewById<TextView>(R.id.carousel_text)
            // The font is reapplied before measuring so the new height reflects the current font.
            TDFont.setFont(pageTextView, TDFonts.mediumFont())
            carousel.measurePage(pageView)
        }

        // Apply updated layout params
        carousel.setLayoutParams()
    }
}
