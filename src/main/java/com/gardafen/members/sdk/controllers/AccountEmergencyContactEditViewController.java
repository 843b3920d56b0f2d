package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Account settings screen that edits the emergency contact.
 * Nothing in the app asks more of it than BaseViewController gives.
 */
public final class AccountEmergencyContactEditViewController extends BaseViewController {
}
