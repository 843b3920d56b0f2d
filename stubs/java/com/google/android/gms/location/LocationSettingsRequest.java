/*
 * Stand-in for Play services location (see README): the served play-services-location talks only
 * to the Play services app, which Robolectric lacks. SettingsClient checks that a location provider
 * is on, which answers the one request the app adds (balanced power).
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
