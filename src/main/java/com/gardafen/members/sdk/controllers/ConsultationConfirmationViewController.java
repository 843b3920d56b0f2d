package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Confirmation step of the consult request.
 * Nothing in the app asks more of it than BaseViewController gives.
 */
public final class ConsultationConfirmationViewController extends BaseViewController {
}
