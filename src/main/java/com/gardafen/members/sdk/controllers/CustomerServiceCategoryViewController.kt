/*
 * Lets the user pick a customer service category and passes the choice to the open message room.
 * The confirm button starts disabled and is enabled only while a radio option is selected.
 * Pressing it runs validation when the action asks for it, then hands the selected field name to
 * the first MessageRoomViewController in the main activity's navigation stack before the base
 * action handling runs.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.FormRadioButtons

/**
 * Controller for display options to select the customer service category.
 */
class CustomerServiceCategoryViewController : BaseViewController()
{

    companion object
    {
        const val NAME = "CustomerServiceCategoryViewController"

        private const val CATEGORIES_NAME = "categories"
        private const val CONFIRM_BUTTON_NAME = "confirm_button"
    }



    override fun setupScreenWithData(screen: Screen?)
    {
        super.setupScreenWithData(screen)

        // If either field is missing or of another type, setup stops here and the button keeps its
        // default state.
        val confirmButton = fields[CONFIRM_BUTTON_NAME] as? CallToActionButton ?: return
        val categories = fields[CATEGORIES_NAME] as? FormRadioButtons ?: return

        confirmButton.isEnabled = false

        categories.setSelectionChangeListener {
            confirmButton.isEnabled = categories.selectedFieldName != null
        }
    }



    override fun handleAction(action: Action?, field: Field?)
    {
        if (field?.name == CONFIRM_BUTTON_NAME)
        {
            if (action?.needsValidation == true)
            {
                // A validation error is shown and the action stops, so nothing reaches the message
                // room or the base handler.
                val error = validateFieldCompletion(field)
                if (error != null)
                {
                    navigationController.showError(error)
                    return
                }
            }

            // With no selection this returns before super.handleAction, so the action goes no
            // further.
            val categoriesName = (fields[CATEGORIES_NAME] as? FormRadioButtons)?.selectedFieldName ?: return

            val messageRoomList = mainAct.navigationController.controllers.filterIsInstance<MessageRoomViewController>()

            messageRoomList.firstOrNull()?.onCustomerServiceCategorySelected(categoriesName)
        }

        super.handleAction(action, field)
    }



}
