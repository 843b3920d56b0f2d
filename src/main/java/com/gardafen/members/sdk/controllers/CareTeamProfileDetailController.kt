/*
 * Adapts a care team profile detail screen: after the base detail setup, each field whose action
 * type is pushAlert has the request params merged into its action data and its message filled in.
 * After a successful action that shows no screens, the first CareTeamMembersListController in the
 * navigation stack removes the profile at its selected row.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen

class CareTeamProfileDetailController : DetailViewController()
{
    companion object
    {
        const val NAME = "CareTeamProfileDetailController"
        private const val PUSH_ALERT_ACTION_TYPE = "pushAlert"
        private const val PROVIDER_NAME_KEY = "provider_name"
        private const val MESSAGE_TEXT_KEY = "message_text"
    }



    override fun setupScreenWithData(screen: Screen)
    {
        super.setupScreenWithData(screen)

        val fields = ArrayList(screen.fields.filter { it?.action?.type == PUSH_ALERT_ACTION_TYPE })
        for (field: Field in fields)
        {
            // Every pushAlert action must carry a data object; the !! throws if it does not.
            val fieldData = field.action?.data!!
            val fieldParams = urlRequest.params
            val iter = fieldParams.iterator()
            while (iter.hasNext())
            {
                val (key, value) = iter.next()
                // A param with the same key as an existing action data entry replaces that entry.
                fieldData.put(key, value)
            }

            val msg = fieldData.optString(MESSAGE_TEXT_KEY)
            val name = fieldData.optString(PROVIDER_NAME_KEY)
            if (msg.isNotBlank() && !name.isBlank())
            {
                // Example: message_text "Notify {{provider_name}}?" with provider_name "Clinic A"
                // becomes "Notify Clinic A?"; a blank name or blank message leaves the text
                // unchanged.
                fieldData.put(MESSAGE_TEXT_KEY, msg.replace("{{provider_name}}", name))
            }
        }
    }



    override fun actionSuccessCompletion(responseHandler: URLResponse)
    {
        super.actionSuccessCompletion(responseHandler)
        // Only the removal's reply takes the member off; one that navigates (the message prompt's)
        // leaves the team as it is.
        if (responseHandler.shouldShowScreens()) return

        for (viewController in navigationController.controllers)
        {
            if (viewController is CareTeamMembersListController)
            {
                // The profile removed is whichever row that list controller has selected, so its
                // selection must still point at this profile.
                viewController.removeProfile(viewController.selectedRow.rowData.rowIndex)
                break
            }
        }
    }

}
