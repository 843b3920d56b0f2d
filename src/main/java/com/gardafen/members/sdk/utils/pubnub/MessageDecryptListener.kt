/*
 * Receives the outcome of a decryption request: a response payload or an Error.
 */
package com.gardafen.members.sdk.utils.pubnub

import com.gardafen.members.sdk.api.Error

interface MessageDecryptListener {
    fun onSuccess(response: Any)
    fun onError(error: Error)
}
