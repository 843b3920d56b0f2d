/*
 * Single-method callback that receives a BackgroundDownloader.AppStartupStatus value.
 */
package com.gardafen.members.sdk.utils

interface AppStartupStatusListener {
    fun onChanged(status: BackgroundDownloader.AppStartupStatus)
}
