package com.gardafen.members.sdk.views.chat

import android.view.Gravity
import android.view.ViewGroup
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.views.FormTextLabelTextView

/**
 * Shows a centered date label between chat messages, using the form text label with equal top and
 * bottom padding of half the horizontal margin. The companion's create builds the view, adds it to
 * the root at the given position through UIFactory, applies the field's layout params, and returns
 * whether the add succeeded.
 */
class DateDelimiterView(context: ActivityBase, field: Field, controllerActions: IFieldControllerActions) : FormTextLabelTextView(context, field, controllerActions) {

    init {
        gravity = Gravity.CENTER
        // The relative padding leaves the start and end at zero, so only the vertical spacing
        // changes.
        setPaddingRelative(0, context.resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin), 0, context.resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin))
    }

    companion object {
        const val TYPE = "dateDelimiter"
        const val DATE_TIME_KEY = "dateTime"

        fun create(context: ActivityBase, root: ViewGroup, field: Field, position: Int, controllerActions: IFieldControllerActions): Boolean {
            val dateDelimiterView = DateDelimiterView(context, field, controllerActions)
            val result = UIFactory.Helpers.addFieldWithParams(context, root, position, dateDelimiterView, field)
            // Layout params are applied after the view is added, and the result of
            // addFieldWithParams is returned unchanged.
            UIFactory.Helpers.applyFieldLayoutParams(context, field)
            return result
        }
    }
}
