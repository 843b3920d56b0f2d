/*
 * Stand-in for Play services geofencing (see README): the served play-services-location talks only
 * to the Play services app, which Robolectric lacks. Reads the transition that GeofencingClient
 * put into the fence's PendingIntent.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.extra.TRANSITION";
    static final String EXTRA_GEOFENCES = "com.google.android.gms.location.extra.GEOFENCES";
    /** The code for an intent that carries no transition. */
    private static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private final int transition;
    private final List<Geofence> geofences;

    private GeofencingEvent(int transition, List<Geofence> geofences) {
        this.transition = transition;
        this.geofences = geofences;
    }

    @SuppressWarnings("unchecked")
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) return null;
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), (List<Geofence>) intent.getSerializableExtra(EXTRA_GEOFENCES));
    }

    public boolean hasError() {
        return geofences == null;
    }

    public int getErrorCode() {
        return hasError() ? GEOFENCE_NOT_AVAILABLE : -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }
}
