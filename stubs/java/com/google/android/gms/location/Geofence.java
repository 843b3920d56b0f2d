/*
 * Stand-in for Play services geofencing (see README): the served play-services-location talks only
 * to the Play services app, which Robolectric lacks. A circular region whose transitions
 * GeofencingClient watches; it travels in the transition's intent, hence Serializable.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.io.Serializable;

/**
 * A circular fence and its builder, kept as a Serializable final class so it can ride in an
 * intent, unlike Play services, where Geofence is an interface.
 */
public final class Geofence implements Serializable {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;
    final int loiteringDelay;

    private Geofence(Builder b) {
        requestId = b.requestId;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        transitionTypes = b.transitionTypes;
        loiteringDelay = b.loiteringDelay;
    }

    boolean contains(Location location) {
        float[] meters = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), meters);
        return meters[0] <= radius;
    }

    @Override
    public String toString() {
        return "Geofence[CIRCLE id:" + requestId + " transitions:" + transitionTypes + " " + latitude + ", " + longitude + " " + radius + "m]";
    }

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        private int loiteringDelay;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /** Only NEVER_EXPIRE is asked for: fences stay until removed. */
        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int millis) {
            this.loiteringDelay = millis;
            return this;
        }

        /**
         * This build checks nothing, unlike Play services, whose build throws
         * IllegalArgumentException when the request ID, region, transition types or expiration is
         * not set.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
