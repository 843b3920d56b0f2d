/*
 * Stand-in for Play services location (see README): the served play-services-location talks only
 * to the Play services app, which Robolectric lacks. The locations of one update.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
