/*
 * Shared string constants: payload keys and the screen path values paired with them.
 */
package com.gardafen.members.sdk.utils

object ReceivedActionConstants {
    const val ACTION_TYPE_KEY = "action_type"

    const val MOBILE_URL_KEY = "mobile_url"
    const val MOBILE_LAUNCH_SCREEN_NAME_KEY = "mobile_launch_screen_name"

    /**
     * The values below are screen paths, not keys.
     */
    const val REFER_A_COWORKER_ACTION_VALUE = "screens/refer_a_coworker"
    const val ONE_CLICK_VIDEO_ACTION_VALUE = "screens/one_click_video"
    const val FORGOT_PASSWORD_ACTION_VALUE = "screens/authentication/forgot_password_token"
    const val RETAIL_TYPE_SELECTION_ACTION_VALUE = "screens/retail_registration/type_selection"
}
