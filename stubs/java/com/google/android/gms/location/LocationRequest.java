/*
 * Stand-in for Play services location (see README): the served play-services-location talks only
 * to the Play services app, which Robolectric lacks. How often and from which provider locations
 * are wanted; FusedLocationProviderClient asks Android's LocationManager accordingly.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    /** Only locations that other requests produce: Android's passive provider. */
    public static final int PRIORITY_NO_POWER = 105;

    long interval;
    int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Not kept: the passive provider that the one caller asks for has no fastest rate. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
