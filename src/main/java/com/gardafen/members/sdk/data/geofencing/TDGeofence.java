package com.gardafen.members.sdk.data.geofencing;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.UUID;

/**
 * A circular geofence of a campaign. The monitored copies made by GeofenceHandler also carry the
 * transition, delay and notification of one campaign notification, and their distance.
 */
@Table(name = "geofences")
public final class TDGeofence extends Model implements Comparable<TDGeofence> {
    /**
     * Part of the request id "notificationName:id", so it holds no ':'.
     */
    @Column(name = "geofence_id")
    public String id;

    @Column(name = "name")
    public String name;

    @Column(name = "latitude")
    public double latitude;

    @Column(name = "longitude")
    public double longitude;

    @Column(name = "radius")
    public double radius;

    @Column(name = "campaign")
    public GeoCampaign campaign;

    /** Not columns. */
    public int transitionType;
    public int delay;
    public String notificationName;
    public float distMiles;

    public TDGeofence() {
        super();
    }

    public TDGeofence(GeoCampaign campaign, String type, double lat, double lng, double range) {
        super();
        this.id = UUID.randomUUID().toString();
        this.campaign = campaign;
        this.name = type;
        this.latitude = lat;
        this.longitude = lng;
        this.radius = range;
    }

    /**
     * Closest first.
     */
    @Override
    public int compareTo(TDGeofence other) {
        return Float.compare(distMiles, other.distMiles);
    }

    /**
     * Starts with "latitude:longitude": triggered notifications are stored as "millis:" + this
     * and read back by splitting on ':'.
     */
    @Override
    public String toString() {
        return latitude + ":" + longitude;
    }
}
