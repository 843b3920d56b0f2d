/*
 * Shows a progress spinner as a form field and registers itself as field.view on construction.
 * Unlike the other field factories, create applies field layout params whatever the root type is.
 * onAttachedToWindow then sizes and centers the spinner each time it is attached.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner

class Spinner(
    context: Context, 
    override val field: Field,
    val controller: IFieldControllerActions
): TDProgressSpinner(context), FieldValueHandler {
    companion object {
        var TYPE = "spinner"
        /**
         * Side length in pixels, read from the spinner size dimension and used for both width and
         * height.
         */
        fun sizePx(context: Context): Int = context.resources.getDimensionPixelSize(R.dimen.gardafen_general_spinner_size)
        fun create(context: Context, root: ViewGroup, field: Field, position: Int, controllerActions: IFieldControllerActions): Boolean {
            val spinner = Spinner(context, field, controllerActions)
            val tdView = spinner
            UIFactory.Helpers.addToRootView(tdView, root, position)
            UIFactory.Helpers.applyFieldLayoutParams(context, field)

            return true
        }
    }

    init {
        field.view = this
    }


    /**
     * Runs on every attach: it forces a square size, reapplies field layout params, and then
     * centers horizontally only when the parent uses LinearLayout params.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val size = sizePx(context)
        layoutParams.width = size
        layoutParams.height = size
        
        UIFactory.Helpers.applyFieldLayoutParams(context, field)
        if (layoutParams is LinearLayout.LayoutParams) {
            (layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
        }
    }


    override fun getFieldValue(): Any? {
        return null
    }

    override fun setFieldValue(value: Any?) {

    }

    override fun conditionalFieldAction() {
    }

    override fun getBottomMargin(): Int = 0

    override fun onConfigurationChanged() {
    }


}
