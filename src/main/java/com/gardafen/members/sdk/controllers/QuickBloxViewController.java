package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Screen registered as QuickBloxViewController.
 * Nothing in the app asks more of it than BaseViewController gives.
 */
public final class QuickBloxViewController extends BaseViewController {
}
