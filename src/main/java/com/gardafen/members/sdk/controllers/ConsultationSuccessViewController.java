package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Screen shown once a consult request is sent.
 * Nothing in the app asks more of it than BaseViewController gives.
 */
public final class ConsultationSuccessViewController extends BaseViewController {
}
