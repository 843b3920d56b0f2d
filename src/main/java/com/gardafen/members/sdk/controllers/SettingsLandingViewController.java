package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Landing screen of the account settings.
 * Nothing in the app asks more of it than BaseViewController gives.
 */
public final class SettingsLandingViewController extends BaseViewController {
}
