/*
 * Receives ServiceRequest results: goToNext when met, otherwise the matching request method for
 * that prerequisite.
 */
package com.gardafen.members.sdk.utils

interface ServiceRequestHandler {
    fun goToNext(request:ServiceRequest)
    fun requestServiceBluetooth(request:ServiceRequest)
    fun requestServiceLocation(request:ServiceRequest, ex: Exception)
    fun requestPermissionLocation(request:ServiceRequest)
}
