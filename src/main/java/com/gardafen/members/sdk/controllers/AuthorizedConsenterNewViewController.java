package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Modal that adds an authorized consenter, opened from AuthorizedConsentersListViewController.
 * Nothing in the app asks more of it than BaseViewController gives.
 */
public final class AuthorizedConsenterNewViewController extends BaseViewController {
}
