/*
 * A Runnable that posts the request params to the path held in refreshAction, then switches to the
 * UI thread to report the outcome to the listener.
 */
package com.gardafen.members.sdk.utils.pubnub

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.api.Error
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.data.Action

/**
 * Class to manage decryption of incoming namespace messages
 */
class MessageDecryptManager(private val activity: MainActivity, private val refreshAction: Action?,
                            private val urlRequest: URLRequest,
                            private val messageDecryptListener: MessageDecryptListener) : Runnable {

    override fun run() {
        val gardafenAPI = ApiInstance.gardafenAPI
        // A missing action or value ends the run without calling either callback.
        val refreshActionValue = refreshAction?.value ?: return
        val response = gardafenAPI.makeApiCall(
            GardafenAPI.HTTPMethod.POST,
            refreshActionValue,
            urlRequest.params, false
        )

        activity.runOnUiThread {
            // The pair's first element flags success. The second is the payload, or an Error on
            // failure.
            if (response.first as Boolean) {
                messageDecryptListener.onSuccess(response.second)
            } else {
                messageDecryptListener.onError(response.second as Error)
            }
        }
    }
}
