package com.gardafen.members.sdk.views

import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.ui.UIFactory

/**
 * UIKit RadioButtons support.
 * This class has almost the same behaviour as `FormCheckboxContainer`, but acts like RadioButtons
 */
class FormRadioButtons(activity: MainActivity, controller: IFieldControllerActions, field: Field)
    : FormCheckboxContainer(activity, field, controller) {

    companion object {
        // field type
        var TYPE = "formRadioButtons"

        // factory method
        fun create(context: MainActivity, root: ViewGroup, field: Field, position: Int,
                   controllerActions: IFieldControllerActions): Boolean {
            // our radio buttons instance
            val formRadioButtons = FormRadioButtons(
                    context,
                    controllerActions,
                    field
            )
            // add radio buttons view to root view
            UIFactory.Helpers.addToRootView(formRadioButtons, root, position)
            // enforce layout params
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            // success
            return true
        }
    }

    /**
     * Holds one listener; setting a new one replaces the previous one.
     */
    private var selectionChangeListener: RadioSelectionChangeListener? = null

    /**
     * Returns name of selected checkbox
     * @return [String] selected name
     */
    val selectedFieldName: String? get() = getSelectedFieldOption()?.name

    /**
     * Should create CheckBoxFieldButton for RadioButton behaviour
     *
     * @param fo field option from which we should create view
     */
    override fun createOptionView(fo: FieldOption?): CheckBoxFieldButton{
        // Same button class as the checkbox container, switched to radio mode.
        return CheckBoxFieldButton(
                this,
                activity,
                controller,
                fo,
                CheckBoxFieldButton.Mode.MODE_RADIOBUTTON
        )
    }

    /**
     * returns data value of selected checkbox
     * @return [String] selected data value
     */
    override fun getFieldValue(): String? = getSelectedFieldOption()?.value

    /**
     * Valid only when an option is selected
     */
    override fun isValid(): Boolean = getFieldValue() != null

    /**
     * We need to implement a change selection mechanism
     */
    override fun didSelectCheckbox(button: CheckBoxFieldButton?) {
        // Update current selection
        // All radio buttons should be in unchecked state
        field.options.forEach{
             // Uncheck all buttons except selected
            (it.view as? CheckBoxFieldButton)?.let { someButton ->
                if (someButton != button && someButton.isChecked) {
                    // Other checked buttons are cleared before the base class handles the new
                    // selection. That keeps at most one option checked, and the clicked button
                    // itself is never touched.
                    someButton.isChecked = false
                }
            }
        }
        // Runs after the others are unchecked, so the base class sees only the new selection.
        super.didSelectCheckbox(button)
        // Notify listeners
        selectionChangeListener?.onSelectionChanged()
    }

    /**
     * Set change listener
     */
    fun setSelectionChangeListener(selectionChangeListener: RadioSelectionChangeListener) {
        this.selectionChangeListener = selectionChangeListener
    }

    /**
     *  Return field option for selected field
     */
    private fun getSelectedFieldOption(): FieldOption? =
        field.options.firstNotNullOfOrNull { fieldOption ->
            (fieldOption.view as? CheckBoxFieldButton)?.let {
                // The first checked option in field order is returned. With none checked the
                // result is null, so isValid is false.
                if(it.isChecked) fieldOption else null
            }
        }
}
