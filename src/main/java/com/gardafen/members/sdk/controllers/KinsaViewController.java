package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Screen for the Kinsa thermometer. Beyond kinsaData, nothing in the app asks more of it than
 * BaseViewController gives.
 */
public final class KinsaViewController extends BaseViewController {

    /**
     * Raw "temps.list" intent extra that MainActivity receives from the Kinsa app; login and the
     * all-set screen clear it.
     */
    public static String kinsaData;
}
