package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Detail screen of a doctor.
 * Nothing in the app asks more of it than BaseViewController gives.
 */
public final class DoctorDetailViewController extends BaseViewController {
}
