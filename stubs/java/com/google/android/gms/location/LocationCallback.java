/*
 * Stand-in for Play services location (see README): the served play-services-location talks only
 * to the Play services app, which Robolectric lacks. Hears the updates of requestLocationUpdates.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
