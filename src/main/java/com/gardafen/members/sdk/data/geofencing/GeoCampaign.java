package com.gardafen.members.sdk.data.geofencing;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A geofencing campaign: its geofences, the notifications shown on entering, leaving or dwelling,
 * and a data map that records which notifications were triggered.
 */
@Table(name = "geo_campaigns")
public final class GeoCampaign extends Model {
    @Column(name = "name")
    public String name;

    @Column(name = "updated")
    public long updatedDate;

    /** Default radius of its geofences; 0 or NaN when none was given. */
    @Column(name = "radius")
    public double radius;

    @Column(name = "lastFetchedDate")
    public long lastFetchedDate;

    /** The data map, serialized by Data. */
    @Column(name = "data")
    public byte[] dbData;

    /**
     * Not columns; the rows whose "campaign" column points here.
     */
    public List<TDGeofence> geofences = new ArrayList<>();
    public List<Notification> notifications = new ArrayList<>();

    private HashMap<String, Object> data = new HashMap<>();

    public GeoCampaign() {
        super();
    }

    public List<TDGeofence> dbGeofences() {
        return getMany(TDGeofence.class, "campaign");
    }

    public List<Notification> dbNotifications() {
        return getMany(Notification.class, "campaign");
    }

    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }

    public HashMap<String, Object> getData() {
        return data;
    }
}
