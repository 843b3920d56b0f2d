package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;

/**
 * Home card of the Kinsa thermometer. With TDScreenOptionKinsaAvailability it shows only while
 * readings from the Kinsa app are at hand; its requests carry them as kinsa_temps.
 */
public final class KinsaViewController extends BaseViewController {

    /**
     * Raw "temps.list" intent extra that MainActivity receives from the Kinsa app; login and the
     * all-set screen clear it.
     */
    public static String kinsaData;

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);
        if (rootView != null && screen != null && screen.params.contains(Screen.TDScreenOptionKinsaAvailability)) {
            rootView.setVisibility(kinsaData == null || kinsaData.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void addParamsToUrlRequest(URLRequest request) {
        if (kinsaData != null) {
            request.params.put("kinsa_temps", kinsaData);
        }
    }
}
