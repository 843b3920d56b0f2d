package com.gardafen.members.sdk.data.geofencing;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The request id of a geofence registered with Location Services, kept so it can be removed.
 */
@Table(name = "monitored_geofences")
public final class MonitoredGeofence extends Model {
    @Column(name = "requestId")
    public String requestId;

    public MonitoredGeofence() {
        super();
    }

    public MonitoredGeofence(String requestId) {
        super();
        this.requestId = requestId;
    }
}
