/*
 * Preference keys written by BlockingViewController once startup succeeds, plus the status texts
 * it passes as keys to getLocalizedString; JvmName fixes the Java class name for these top-level
 * constants.
 */
@file:JvmName("BlockingViewControllerKt")

package com.gardafen.members.sdk.controllers

const val PREF_APP_INIT_STATUS = "pref_app_init_status"
const val PREF_APP_INIT_LOCALE = "pref_app_init_locale"
const val PREF_APP_INIT_TIMESTAMP = "pref_app_init_timestamp"

const val MESSAGE_TRY_AGAIN = "Try Again"
const val MESSAGE_IN_PROGRESS = "Please wait while the application is initializing..."
const val MESSAGE_OFFLINE = "The Internet connection appears to be offline. Please make sure this device is connected to the internet and try again."
const val MESSAGE_ERROR = "There has been an error initializing application. Please make sure this device is connected to the internet and try again."
