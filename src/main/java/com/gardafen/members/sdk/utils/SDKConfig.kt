/*
 * Reports the context's package name; setUrl returns false for any input.
 */
package com.gardafen.members.sdk.utils

import android.content.Context

object SDKConfig {

    fun setUrl(url: String): Boolean {
        return false
    }

    fun packageName(context: Context) = context.packageName
}
