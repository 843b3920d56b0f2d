package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Account settings screen that edits an authorized consenter.
 * Nothing in the app asks more of it than BaseViewController gives.
 */
public final class AuthorizedConsenterEditViewController extends BaseViewController {
}
