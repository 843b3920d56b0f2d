/*
 * Walks the user through the permissions and services that a screen lists under required, one at a
 * time. Setup turns the list into a queue of ServiceRequest values and makes the
 * requestServicesButton start it; performRequests executes the head of the queue with this
 * controller as handler. Each request method stores requestCurrent and installs a callback or
 * receiver. On success, goToNext drops the request and runs the next one, and an empty queue
 * triggers screenActionRequested. Onboarding is flagged on start, and it is cleared, along with
 * the Bluetooth receiver, on pop.
 */
package com.gardafen.members.sdk.controllers

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import com.google.android.gms.common.api.ResolvableApiException
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.JSON
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ServiceRequest
import com.gardafen.members.sdk.utils.ServiceRequestHandler
import org.json.JSONArray

class PermissionsViewController : BaseViewController(), ServiceRequestHandler
{

    companion object
    {
        const val NAME = "PermissionsViewController"
    }

    // This is the request awaiting a result; callbacks check it so that results for another
    // request are ignored, and goToNext clears it.
    private var requestCurrent: ServiceRequest? = null
    // This is an ordered queue; its head is the request in progress and stays there until goToNext
    // removes it.
    private val requests = arrayListOf<ServiceRequest>()
    // Tracks registration so the receiver is registered once and only unregistered while
    // registered, since Android throws when unregistering a receiver it does not know.
    private var bluetoothReceiverRegistered = false
    private val bluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            val action = intent.action
            if (null != action)
            {
                // Other state changes, and changes while Bluetooth is still off, leave the
                // receiver registered and the queue waiting.
                if (action == BluetoothAdapter.ACTION_STATE_CHANGED
                        && requestCurrent == ServiceRequest.SERVICE_BLUETOOTH
                        && Misc.isBluetoothEnabled())
                {
                    Logger.TDLogI(this, "bluetooth service enabled")
                    activity.unregisterReceiver(this)
                    bluetoothReceiverRegistered = false
                    requestCurrent?.let { goToNext(it) }
                }
            }
        }
    }



    @SuppressLint("NewApi")
    override fun requestPermissionLocation(request: ServiceRequest)
    {
        Logger.TDLogI(this, "requesting permission: location")
        // A denied permission or another request code leaves requestCurrent set and the request at
        // the head of the queue, so the next button press asks again.
        requestCurrent = request

        // 12345 is the request code for the location permission.
        mainAct.setOnRequestPermissionResultCallback { requestCode, _, grantResults ->
            if (requestCode == 12345
                    && grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Logger.TDLogI(this, "location permission granted")
                requestCurrent?.let { goToNext(it) }
            }
        }

        mainAct.requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                12345)
    }



    override fun goToNext(request: ServiceRequest)
    {
        // remove drops only the first equal entry, so a key listed twice in required is executed
        // twice.
        requests.remove(request)
        requestCurrent = null
        performRequests()
    }



    override fun requestServiceBluetooth(request: ServiceRequest)
    {
        Logger.TDLogI(this, "requesting service: bluetooth")
        requestCurrent = request
        if (!bluetoothReceiverRegistered)
        {
            activity.registerReceiver(
                    bluetoothReceiver, 
                    IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            bluetoothReceiverRegistered = true
        }
        // Progress comes from the ACTION_STATE_CHANGED broadcast, not from the activity result of
        // this enable prompt.
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        activity.startActivityForResult(intent, 1)
    }



    override fun requestServiceLocation(request: ServiceRequest, e: Exception)
    {
        // Only a resolvable failure can show the system dialog; for anything else the method
        // returns without changing requestCurrent.
        if (e !is ResolvableApiException)
        {
            return
        }

        Logger.TDLogI(this, "requesting service: location")
        requestCurrent = request

        try
        {
            // 357418 is the request code for enabling location services.
            mainAct.setActivityResultCallback { requestCode, resultCode, _ ->
                if (requestCode == 357418
                        && resultCode == Activity.RESULT_OK)
                {
                    if (requestCurrent == ServiceRequest.SERVICE_LOCATION)
                    {
                        Logger.TDLogI(this, "location services enabled")
                        requestCurrent?.let { goToNext(it) }
                    }
                }
            }

            e.startResolutionForResult(mainAct, 357418)
        }
        catch (e: IntentSender.SendIntentException)
        {
            // Ignore the error.
        }
    }



    /**
     * Set up screen with data.
     *
     * @param screenData Screen data to use
     */
    override fun setupScreenWithData(screenData: Screen?)
    {
        super.setupScreenWithData(screenData)

        // setRequests appends to the queue; nothing runs until the button is pressed.
        setRequests()

        // Without a field named requestServicesButton no listener is attached, so nothing in this
        // controller starts the queue.
        val button = Field.getFieldByName(this.screenData.fields, "requestServicesButton")
        button?.apply {
            setOnActionListener {
                performRequests()
            }
        }
    }



    /**
     * Perform service and permission requests.
     */
    private fun performRequests()
    {
        // With an empty queue, for example when required has no valid entries, one press goes
        // straight to screenActionRequested.
        if (requests.isNotEmpty())
        {
            // Execute the first item in the list of requests.
            val request = requests.first()
            request.execute(this, activity)
        }
        else
        {
            // The requests have finished! Proceed to next screen.
            screenActionRequested()
        }
    }



    /**
     * Set an array of ServiceRequest to track.
     */
    private fun setRequests()
    {
        val required = Misc.screenDataObject(screenData, "required")
        // A missing or non-array required value leaves the queue empty.
        if (required !is JSONArray)
        {
            return
        }

        Logger.TDLogI(this, "required: $required")

        for (item in JSON.toList(required))
        {
            if (item !is String)
            {
                continue
            }

            // Non-string items and strings matching no ServiceRequest key are skipped, so a list
            // holding one valid key, the number 3 and an unmatched string queues one request.
            val request = ServiceRequest.values().firstOrNull { it.key == item }
            if (request != null)
            {
                requests.add(request)
            }
        }
    }



    /**
     * Things to do on pop transition start.
     */
    override fun onStartPopTransition()
    {
        super.onStartPopTransition()
        // Unregistering here stops a pending Bluetooth wait from firing after the screen is left.
        if (bluetoothReceiverRegistered)
        {
            activity.unregisterReceiver(bluetoothReceiver)
            bluetoothReceiverRegistered = false
        }
        mainAct.setUserOnboarding(false)
    }



    /**
     * Invoked when a transition from another activity starts.
     * @param activityType Activity type that started the transition
     * @param metaData Transition meta data passed from the calling activity.
     */
    override fun onStart(activityType: ScreenActivityType, metaData: HashMap<ScreenTransitionDataKey, Any?>?)
    {
        super.onStart(activityType, metaData)

        // This is paired with setUserOnboarding(false) in onStartPopTransition.
        mainAct.setUserOnboarding(true)
    }


}
