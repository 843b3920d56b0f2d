/*
 * Builds a survey rating form: a FormSurvey rating control stacked above a horizontal row with a
 * dismiss-style button on the left and a call-to-action button on the right. The right button
 * starts hidden, or dark gray and disabled when TalkBack is on, and the rating control's value
 * listener reveals or enables it once a value is chosen. Clicking it posts the rating together
 * with the screen's consult_id hidden field and then hands the form field's own action to the
 * controller. The value the controller reads back from this field is the rating control's value.
 */
package com.gardafen.members.sdk

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.CustomButton
import com.gardafen.members.sdk.views.FormSurvey

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FormRatingWithButtons(
    activityBase: ActivityBase,
    override val field: Field,
    private val viewController: IFieldControllerActions
) : LinearLayout(activityBase), FieldValueHandler {

    companion object {
        var TYPE = "formSurveyWithButtons"

        /**
         * Builds the view, inserts it into root at the given position and, only for
         * ConstraintLayout roots, also applies the field layout params; it returns true in every
         * case.
         */
        fun create(context: ActivityBase, root: ViewGroup, field: Field, position: Int, controllerActions: IFieldControllerActions): Boolean {
            FormRatingWithButtons(context, field, controllerActions).run {
                UIFactory.Helpers.addToRootView(this, root, position)
                if (root is ConstraintLayout) {
                    UIFactory.Helpers.applyFieldLayoutParams(context, field)
                }
            }
            return true
        }
    }

    /**
     * Rating control whose value is both what sendRating submits and what getFieldValue returns.
     */
    private val stars: FormSurvey

    init {
        orientation = VERTICAL
        layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        stars = FormSurvey(activityBase, field)

        val rightButton = CallToActionButton(activityBase, positiveField())
        rightButton.run {
            // Weight 3 against the left button's weight of 2 gives this button three fifths of the
            // row width.
            layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 3f)
            // With TalkBack on, the button stays visible but disabled and dark gray; otherwise it
            // is INVISIBLE, which still reserves its space in the row.
            if (ApiInstance.isTalkbackEnabled()) {
                val color = ColorUtils.colorForColorString(context, "darkGray")
                setColor(color)
                isEnabled = false
            }
            else {
                visibility = INVISIBLE
            }
            // The rating is sent before the action runs; if sendRating finds no consult_id it
            // returns early, but the action still runs.
            setOnClickListener {
                sendRating()
                viewController.handleAction(this@FormRatingWithButtons.field.action, this@FormRatingWithButtons.field)
            }
        }

        // The positive button becomes usable once a rating has been chosen
        stars.valueListener {
            // Under TalkBack the setup above is undone by turning the button purple and enabling
            // it; in both modes it ends up VISIBLE.
            if (ApiInstance.isTalkbackEnabled()) {
                rightButton.run {
                    val color = ColorUtils.colorForColorString(context, "purple")
                    setColor(color)
                    isEnabled = true
                }
            }
            rightButton.visibility = View.VISIBLE
        }

        val navigationButton = CustomButton(activityBase, negativeField())
        navigationButton.run {
            layoutParams = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 2f)
            gravity = Gravity.CENTER
            // The listener goes on the button's first child rather than on the CustomButton
            // itself, and it dispatches the dialog dismiss action built by negativeField.
            getChildAt(0).setOnClickListener {
                viewController.handleAction(navigationButton.field.action, navigationButton.field)
            }
        }

        // Children are added left to right, so the negative button sits left and the positive
        // button right.
        val buttonsLayout = LinearLayout(context)
        buttonsLayout.run {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            orientation = HORIZONTAL
            addView(navigationButton)
            addView(rightButton)
        }

        addView(stars)
        addView(buttonsLayout)
        // Stores this view on the field so code holding the Field can reach the view.
        field.view = this
    }

    private fun sendRating() {
        // Any missing link (no screen, no hidden fields, no consult_id entry or null text) ends
        // the call without sending anything.
        val cId = (viewController.screen?.hiddenFields?.find { it.name == "consult_id" })?.text ?: return
        // The POST runs in a GlobalScope coroutine, so the click handler does not wait for it and
        // the rating is read inside the coroutine.
        GlobalScope.launch {
            val endPoint = "/submit_rating"
            val vars: HashMap<String, Any> = hashMapOf("answer" to stars.getFieldValue(), "consult_id" to cId)
            ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, endPoint, vars, false)
        }
    }

    override fun getFieldValue() = stars.getFieldValue()

    override fun setFieldValue(value: Any?) {}

    /**
     * Builds a bold text button whose action is a dialog dismiss.
     */
    private fun negativeField(): Field {
        return Field().run {
            type = "text"
            title = ApiInstance.activityHelper.getLocalizedString("survey_negative_button")
            params = arrayListOf("TDFieldOptionBold")
            action = Action().apply {
                type = "dialog"
                value = "dismiss"
            }
            this
        }
    }

    /**
     * No action is set here; clicks on this button go through the listener installed in init.
     */
    private fun positiveField(): Field {
        return Field().run {
            type = "callToActionButton"
            color = "purple"
            title = ApiInstance.activityHelper.getLocalizedString("survey_positive_button")
            this
        }
    }

    override fun onConfigurationChanged() {}

    override fun getBottomMargin() = 0
    override fun conditionalFieldAction() {}
}
