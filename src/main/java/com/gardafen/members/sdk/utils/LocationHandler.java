package com.gardafen.members.sdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

/**
 * Asks for the location permission and location services, and fetches the device location for a
 * controller, which hears back through onLocationPermissionGranted, onLocationPermissionDenied
 * and onLocationReceived.
 */
public class LocationHandler {

    private static final int LOCATION_PERMISSION_REQUEST = 24680;
    private static final int LOCATION_SETTINGS_REQUEST = 24681;

    private final ActivityBase activity;
    private final FusedLocationProviderClient locationClient;
    private CancellationTokenSource cancellationSource = new CancellationTokenSource();
    private Location lastFetchedLocation;

    public LocationHandler(ActivityBase activity) {
        this.activity = activity;
        this.locationClient = LocationServices.getFusedLocationProviderClient(activity);
    }

    public static boolean locationPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The location last fetched by getLastLocation, or null when none was fetched yet. */
    public Location getLastFetchedLocation() {
        return lastFetchedLocation;
    }

    /**
     * Asks for the permission if needed, then for location services if they are off. The
     * controller hears whether the permission was granted; onFailure runs when location services
     * stay off.
     */
    public void performLocationChecks(Runnable onFailure, BaseViewController controller) {
        if (locationPermissionGranted(activity)) {
            checkLocationServices(onFailure, controller);
            return;
        }
        activity.setOnRequestPermissionResultCallback((requestCode, permissions, grantResults) -> {
            if (requestCode == LOCATION_PERMISSION_REQUEST && locationPermissionGranted(activity)) {
                checkLocationServices(onFailure, controller);
            } else {
                controller.onLocationPermissionDenied();
            }
        });
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
    }

    private void checkLocationServices(Runnable onFailure, BaseViewController controller) {
        Misc.locationServicesStatus(activity, new Misc.LocationServiceResult() {
            @Override
            public void onSuccess(LocationSettingsResponse settingsResponse) {
                controller.onLocationPermissionGranted();
            }

            @Override
            public void onFailure(@NonNull Exception exception) {
                if (!(exception instanceof ResolvableApiException)) {
                    run(onFailure);
                    return;
                }
                activity.setActivityResultCallback((requestCode, resultCode, data) -> {
                    if (requestCode == LOCATION_SETTINGS_REQUEST && resultCode == Activity.RESULT_OK) {
                        controller.onLocationPermissionGranted();
                    } else {
                        run(onFailure);
                    }
                });
                try {
                    ((ResolvableApiException) exception).startResolutionForResult(activity, LOCATION_SETTINGS_REQUEST);
                } catch (IntentSender.SendIntentException e) {
                    Logger.TDLogE(LocationHandler.this, "location settings dialog failed: " + e.getMessage());
                    run(onFailure);
                }
            }
        });
    }

    /**
     * Fetches the current location, keeps it as the last fetched one and hands it to the
     * controller. onStartLoading runs when the fetch starts, onFailure when it gives nothing,
     * onComplete (may be null) after the controller got the location.
     */
    @SuppressLint("MissingPermission")
    public void getLastLocation(BaseViewController controller, Runnable onFailure, Runnable onStartLoading, Runnable onComplete) {
        if (!locationPermissionGranted(activity)) {
            run(onFailure);
            return;
        }
        run(onStartLoading);
        locationClient.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cancellationSource.getToken())
                .addOnSuccessListener(activity, location -> {
                    if (location == null) {
                        run(onFailure);
                        return;
                    }
                    lastFetchedLocation = location;
                    controller.onLocationReceived(location);
                    run(onComplete);
                })
                .addOnFailureListener(activity, e -> {
                    Logger.TDLogE(LocationHandler.this, "location fetch failed: " + e.getMessage());
                    run(onFailure);
                });
    }

    /** Runs onReady when the permission is granted and location services are on, else onNotReady. */
    public void isAppReadyToUseLocation(Runnable onReady, Runnable onNotReady) {
        if (!locationPermissionGranted(activity)) {
            run(onNotReady);
            return;
        }
        Misc.locationServicesStatus(activity, new Misc.LocationServiceResult() {
            @Override
            public void onSuccess(LocationSettingsResponse settingsResponse) {
                run(onReady);
            }

            @Override
            public void onFailure(@NonNull Exception exception) {
                run(onNotReady);
            }
        });
    }

    public void onActivityResumed() {
        cancellationSource = new CancellationTokenSource();
    }

    /** A fetch still running when the activity goes to the background is cancelled. */
    public void onActivityPaused() {
        cancellationSource.cancel();
    }

    private static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
