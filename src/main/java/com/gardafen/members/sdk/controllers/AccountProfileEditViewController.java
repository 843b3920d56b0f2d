package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Account settings screen that edits the member's profile.
 * Nothing in the app asks more of it than BaseViewController gives.
 */
public final class AccountProfileEditViewController extends BaseViewController {
}
