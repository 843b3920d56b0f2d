package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.ActivityHelper;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.views.FormCellWithSwitch;

/**
 * Settings screen that switches the geofence notifications. Its switch shows and stores
 * PREF_MONITORING_LOCATION_ENABLED, and starts or clears the monitored geofences.
 */
public final class LocationNotificationsViewController extends BaseViewController {

	@Override
	public void setupScreenWithData(Screen screen) {
		super.setupScreenWithData(screen);

		for (View view : fields.values()) {
			if (view instanceof FormCellWithSwitch) {
				FormCellWithSwitch cell = (FormCellWithSwitch) view;
				// The stored state is shown before the listener is attached, so it changes nothing.
				cell.setOnCheckedChangeListener(null);
				cell.setChecked(ApiInstance.getPref(ApiInstance.PREF_MONITORING_LOCATION_ENABLED, true));
				cell.setOnCheckedChangeListener((buttonView, isChecked) -> notificationsSwitchDidChange(isChecked));
			}
		}
	}

	private void notificationsSwitchDidChange(boolean enabled) {
		ApiInstance.setPref(ApiInstance.PREF_MONITORING_LOCATION_ENABLED, enabled);

		ActivityHelper helper = ApiInstance.activityHelper;
		if (helper == null) {
			return;
		}

		// Geofences need the location permission, as after login.
		if (!enabled) {
			helper.clearGeofences();
		} else if (LocationHandler.locationPermissionGranted(activity)) {
			helper.prepareGeofences();
		}
	}
}
