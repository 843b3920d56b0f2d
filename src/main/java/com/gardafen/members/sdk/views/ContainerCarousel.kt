package com.gardafen.members.sdk.views

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldValueHandler

/**
 * Carousel whose pages are built from fields: one page per field layout, holding the views of
 * that layout's container fields. Those fields are created with this carousel as their root, so
 * they are not registered among the screen's fields.
 */
class ContainerCarousel(activity: Activity, field: Field, uiFactory: UIFactory) : CustomCarouselBase(activity, field) {

    /**
     * Built once; the carousel asks for its pages again after each width change and gets the same
     * views back.
     */
    private val pages = ArrayList<View>()

    init {
        for (fieldLayout in field.fieldLayouts) {
            val page = LinearLayout(activity)
            page.orientation = LinearLayout.VERTICAL
            for (containerField in fieldLayout.containerFields) {
                val firstNew = childCount
                uiFactory.createFieldView(this, -1, containerField)
                // Moves whatever the factory added (the view, or the row that wraps it) onto the page.
                while (childCount > firstNew) {
                    val view = getChildAt(firstNew)
                    removeViewAt(firstNew)
                    page.addView(view)
                }
            }
            pages.add(page)
        }
        setUpCarousel(pages.size)
    }

    override fun createPages(): ArrayList<View> = ArrayList(pages)

    /**
     * The page fields are told first, then the pages are measured again for the new height.
     */
    override fun onConfigurationChanged() {
        for (page in pages) {
            val pageGroup = page as ViewGroup
            for (i in 0 until pageGroup.childCount) {
                notifyConfigurationChanged(pageGroup.getChildAt(i))
            }
        }
        val carousel = carousel ?: return
        carousel.height = 0
        pages.forEach { carousel.measurePage(it) }
        carousel.setLayoutParams()
    }

    private fun notifyConfigurationChanged(view: View) {
        if (view is FieldValueHandler) {
            view.onConfigurationChanged()
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                notifyConfigurationChanged(view.getChildAt(i))
            }
        }
    }

    companion object {
        const val TYPE = "containerCarousel"

        fun create(context: ActivityBase, root: ViewGroup, field: Field, position: Int, uiFactory: UIFactory): Boolean {
            val carousel = ContainerCarousel(context, field, uiFactory)
            UIFactory.Helpers.addToRootView(carousel, root, position)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }
}
