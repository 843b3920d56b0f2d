package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.SearchViewController;

/**
 * Treatment search screen of the consult intake.
 * Nothing in the app asks more of it than SearchViewController gives.
 */
public final class SearchTreatmentViewController extends SearchViewController {
}
