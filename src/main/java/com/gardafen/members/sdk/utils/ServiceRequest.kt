/*
 * Each constant checks one prerequisite (Bluetooth on, location services on, fine-location
 * permission) and reports to a ServiceRequestHandler: goToNext with itself when the prerequisite
 * is met, or the matching request method otherwise. Passing the constant lets the handler tell
 * which step finished, and the key string identifies each step.
 */
package com.gardafen.members.sdk.utils

import android.Manifest
import android.app.Activity
import com.google.android.gms.location.LocationSettingsResponse

enum class ServiceRequest(val key:String) {

    SERVICE_BLUETOOTH("service_bluetooth") {
        override fun execute(requestHandler: ServiceRequestHandler, activity: Activity) {
            // Checked synchronously, so the handler is called before execute returns.
            if (Misc.isBluetoothEnabled()) {
                requestHandler.goToNext(SERVICE_BLUETOOTH)
            } else {
                requestHandler.requestServiceBluetooth(SERVICE_BLUETOOTH)
            }
        }
    },

    SERVICE_LOCATION("service_location") {
        override fun execute(requestHandler: ServiceRequestHandler, activity: Activity) {
            // The result arrives through the callback, so the handler may be called after execute
            // returns.
            Misc.locationServicesStatus(activity, object : Misc.LocationServiceResult {
                override fun onSuccess(settingsResponse: LocationSettingsResponse) {
                    requestHandler.goToNext(SERVICE_LOCATION)
                }
                // The failure exception is forwarded to the handler unchanged.
                override fun onFailure(exception: Exception) {
                    requestHandler.requestServiceLocation(SERVICE_LOCATION, exception)
                }
            })
        }
    },

    PERMISSION_LOCATION("permission_location") {
        override fun execute(requestHandler: ServiceRequestHandler, activity: Activity) {
            if (Misc.isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestHandler.goToNext(PERMISSION_LOCATION)
            } else {
                requestHandler.requestPermissionLocation(PERMISSION_LOCATION)
            }
        }
    };

    /**
     * Each constant overrides this; the base body does nothing.
     */
    open fun execute(requestHandler: ServiceRequestHandler, activity: Activity) {
    }
}
