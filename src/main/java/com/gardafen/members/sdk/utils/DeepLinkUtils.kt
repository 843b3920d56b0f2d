/*
 * Stores pending deep-link parameters as a JSON string preference and later dispatches them to a
 * DeepLinkController once the app can act on them. setDeepLinkParams saves the string;
 * handleDeepLink reads and parses it and decides from mobile_url and the controller's screen and
 * PIN state whether to act now. If it acts, it clears the preference and then passes action_type
 * and the full JSON to onHandleReceivedAction. A link that is not handled stays stored for a later
 * call.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.ApiInstance
import org.json.JSONObject

object DeepLinkUtils {
    @JvmStatic
    fun handleDeepLink(deepLinkController: DeepLinkController, screenName: String? = null) {
        val deepLinkParamsStr = ApiInstance.getPref("pref_deep_link_params", null)
        if (deepLinkParamsStr != null) {
            val deepLinkParamsJson = JSONObject(deepLinkParamsStr)
            val mobileUrl = deepLinkParamsJson.optString("mobile_url")
            var handleDeepLink = true

            // Links whose URL needs no login are dispatched at once. Otherwise, when a screen name
            // is given, the link is handled only on the target launch screen, or on the home
            // screen when that name is blank, and only while the PIN layout is hidden. Without a
            // screen name, a current user is required and no PIN screen may be on top.
            if (requiresLogin(mobileUrl)) {
                if (screenName != null) {
                    val validScreen = deepLinkParamsJson.optString("mobile_launch_screen_name")
                        .takeUnless { it.isBlank() }
                        ?: deepLinkController.getHomeScreenName()
                    handleDeepLink =
                        (screenName == validScreen) && !deepLinkController.isPinLayoutShowing
                } else {
                    handleDeepLink = ApiInstance.currentUser != null &&
                        !deepLinkController.isTopViewControllerPinScreen &&
                        !deepLinkController.isPinLayoutShowing
                }
            }

            if (handleDeepLink) {
                // Clearing before dispatch keeps a later handleDeepLink call from dispatching the
                // same link again.
                clearDeepLinkParams()
                val actionType = deepLinkParamsJson.optString("action_type")
                deepLinkController.onHandleReceivedAction(
                    actionType = actionType,
                    actionParams = deepLinkParamsJson,
                    isFromPush = false
                )
            }
        }
    }

    @JvmStatic
    fun setDeepLinkParams(deepLinkParams: String?) {
        ApiInstance.setPref("pref_deep_link_params", deepLinkParams)
    }

    @JvmStatic
    fun clearDeepLinkParams() {
        setDeepLinkParams(null)
    }

    /**
     * Returns false if the URL contains any of the four listed paths; a missing mobile_url reaches
     * here as an empty string from optString and so counts as needing login.
     */
    private fun requiresLogin(mobileUrl: String): Boolean {
        return !mobileUrl.contains("screens/authentication/forgot_password_token") &&
            !mobileUrl.contains("screens/one_click_video") &&
            !mobileUrl.contains("screens/retail_registration/type_selection") &&
            !mobileUrl.contains("screens/refer_a_coworker")
    }

    interface DeepLinkController {
        val isTopViewControllerPinScreen: Boolean
        val isPinLayoutShowing: Boolean
        fun getHomeScreenName(): String
        fun onHandleReceivedAction(actionType: String, actionParams: JSONObject, isFromPush: Boolean)
    }
}
