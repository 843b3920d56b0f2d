package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Detail screen of a consult.
 * Nothing in the app asks more of it than BaseViewController gives.
 */
public final class ConsultationDetailViewController extends BaseViewController {
}
