/*
 * Stand-in for Play services' fused location (see README): the served play-services-location talks
 * only to the Play services app, which Robolectric lacks. It fuses Android's own LocationManager:
 * the last location is the newest one its enabled providers know, and updates come from the
 * provider the request's priority names. Tasks come from the served play-services-tasks.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    /** The listeners of the callbacks, kept across clients as the Play services app keeps them. */
    private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest location that the device's enabled providers know, or null. */
    static Location newestKnown(LocationManager manager) {
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
        }
        return newest;
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(newestKnown(manager));
    }

    /** The device's current location: the newest fix of its providers. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        return token.isCancellationRequested() ? Tasks.forCanceled() : Tasks.forResult(newestKnown(manager));
    }

    /** A null looper means the calling thread's, as in the real client. */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        String provider = request.priority == LocationRequest.PRIORITY_NO_POWER ? LocationManager.PASSIVE_PROVIDER : LocationManager.GPS_PROVIDER;
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // a removed callback hears nothing more, not even a location already on its way
                synchronized (LISTENERS) {
                    if (LISTENERS.get(callback) != this) return;
                }
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        synchronized (LISTENERS) {
            removeLocationUpdates(callback);
            LISTENERS.put(callback, listener);
        }
        manager.requestLocationUpdates(provider, request.interval, 0f, listener, looper != null ? looper : Looper.myLooper());
    }

    public void removeLocationUpdates(LocationCallback callback) {
        synchronized (LISTENERS) {
            LocationListener listener = LISTENERS.remove(callback);
            if (listener != null) manager.removeUpdates(listener);
        }
    }
}
