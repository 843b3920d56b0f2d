/*
 * Drives a blocking startup screen while a background downloader initializes the app. It binds the
 * screen's statusMessage, retryButton and spinner fields by name, then listens to the downloader's
 * status and posts UI changes to the main handler. Error and offline states hide the spinner and
 * show the retry button; offline also registers a connectivity receiver so a returning network
 * starts a retry by itself. Ready unregisters that receiver, stores init prefs and hides the
 * blocking screen. Retries from the button or the receiver both go through performRetry, which
 * restarts the downloads after one second.
 */
package com.gardafen.members.sdk.controllers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.AppStartupStatusListener
import com.gardafen.members.sdk.utils.BackgroundDownloader
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.views.CallToActionButton

import java.util.Locale

import kotlin.jvm.JvmField

class BlockingViewController : BaseViewController() {
    companion object {
        @JvmField var NAME = "BlockingViewController"
    }

    private var spinner: View? = null
    private var retryButton: CallToActionButton? = null
    private var statusMessage: TextView? = null
    /**
     * True from performRetry until its delayed task runs, so connectivity events during that
     * second start no second retry.
     */
    private var retryInProgress = false

    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isNetworkAvailable = Misc.isNetworkAvailable(context)
            Logger.TDLogI(this, "connectivity change event, isNetworkAvailable $isNetworkAvailable")
            // Kotlin's or does not short-circuit; the check returns if the network is down or a
            // retry is pending, so only network up with no pending retry reaches performRetry.
            if (!isNetworkAvailable or retryInProgress) {
                return
            }
            performRetry()
        }
    }

    public override fun setupScreenWithData(screen: Screen) {
        super.setupScreenWithData(screen)

        // Each of the three lookups is optional; a missing field or a view of another type leaves
        // the property null, and the show/hide helpers then do nothing through safe calls.
        val statusTextField = Field.getFieldByName(screen.fields, "statusMessage")
        if (statusTextField != null) {
            val statusView = statusTextField.view
            if (statusView is TextView) {
                statusMessage = statusView
                setMessageInProgress()
            }
        }

        val retryButtonField = Field.getFieldByName(screen.fields, "retryButton")
        if (retryButtonField != null) {
            val retryButtonView = retryButtonField.view
            if (retryButtonView is CallToActionButton) {
                // The retry button stays hidden until an error or offline status arrives.
                retryButtonView.visibility = View.INVISIBLE
                retryButton = retryButtonView
            }
            // The action listener is attached even when the field's view is not a
            // CallToActionButton.
            retryButtonField.setOnActionListener {
                performRetry()
            }
        }

        val spinnerView = Field.getFieldByName(screen.fields, "spinner")
        if (spinnerView != null) {
            val view = spinnerView.view
            if (view != null) {
                spinner = view
            }
        }

        // Each handled status is posted to mainAct.handler so the view changes run on that
        // handler's thread; any other status is ignored.
        ApiInstance.backgroundDownloader.setOnStatusChangedListener(object : AppStartupStatusListener {
            override fun onChanged(status: BackgroundDownloader.AppStartupStatus) {
                Logger.TDLogI(this, "status changed: $status")
                when (status) {
                    BackgroundDownloader.AppStartupStatus.APP_STARTUP_STATUS_ERROR -> { mainAct.handler.post { setStatusError() } }
                    BackgroundDownloader.AppStartupStatus.APP_STARTUP_STATUS_NO_CONNECTION -> { mainAct.handler.post { setStatusOffline() } }
                    BackgroundDownloader.AppStartupStatus.APP_STARTUP_STATUS_READY -> { mainAct.handler.post { setStatusReady() } }
                    else -> {}
                }
            }
        })

        // Outside production, touches on the logo drive the server switcher
        fields["gardafenLogo"]?.let {
            if (!activity.resources.getBoolean(R.bool.isProduction)) {
                // Returning true consumes every touch on the logo.
                it.setOnTouchListener { _, event ->
                    serverSwitcherControlTouchEvent(event)
                    true
                }
            }
        }

    }

    private fun setMessageInProgress() {
        statusMessage?.text = ApiInstance.activityHelper.getLocalizedString(MESSAGE_IN_PROGRESS)
    }

    private fun showSpinner() { spinner?.visibility = View.VISIBLE }
    private fun hideSpinner() { spinner?.visibility = View.INVISIBLE }
    private fun showRetryButton() {
        retryButton?.visibility = View.VISIBLE
        retryButton?.setText(ApiInstance.activityHelper.getLocalizedString(MESSAGE_TRY_AGAIN))
    }
    private fun hideRetryButton() { retryButton?.visibility = View.INVISIBLE }

    private fun performRetry() {
        showSpinner()
        hideRetryButton()
        setMessageInProgress()
        retryInProgress = true
        // The flag is cleared just before backgroundDownloadTasks, so a connectivity event after
        // that point can start another retry.
        mainAct.handler.postDelayed({
            retryInProgress = false
            mainAct.backgroundDownloadTasks()
        }, 1000)
    }

    private fun setStatusError() {
        hideSpinner()
        showRetryButton()
        statusMessage?.text = ApiInstance.activityHelper.getLocalizedString(MESSAGE_ERROR)
    }

    private fun setStatusOffline() {
        hideSpinner()
        showRetryButton()
        statusMessage?.text = ApiInstance.activityHelper.getLocalizedString(MESSAGE_OFFLINE)
        // The receiver is registered on each offline status and removed only in setStatusReady.
        mainAct.registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    private fun setStatusReady() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, as
        // happens when ready arrives without an offline status first.
        try {
            mainAct.unregisterReceiver(connectivityReceiver)
        } catch (e: Exception) {
            // we don't have to do anything
        }
        // Lowercasing with Locale.ENGLISH keeps the result independent of the device's casing
        // rules, so en_US is stored as en_us.
        val appLocale = activity.resources.configuration.locale.toString().toLowerCase(Locale.ENGLISH)
        ApiInstance.setPref(PREF_APP_INIT_STATUS, true)
        ApiInstance.setPref(PREF_APP_INIT_LOCALE, appLocale)
        ApiInstance.setPref(PREF_APP_INIT_TIMESTAMP, System.currentTimeMillis())
        // The prefs are written before the blocking screen is hidden.
        mainAct.hideBlockingScreen()
    }

}
