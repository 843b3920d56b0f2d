/*
 * Stand-in for Play services geofencing (see README): the served play-services-location talks only
 * to the Play services app, which Robolectric lacks. It keeps the added fences (across clients, as
 * the Play services app does) and follows the device's location through Android's passive
 * provider: when the device enters or leaves a fence, or stays in it for the loitering delay, and
 * the fence asks for that transition, the fence's PendingIntent is sent with the extras that
 * GeofencingEvent.fromIntent reads.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("MissingPermission")
public class GeofencingClient {
    /** A watched fence: whether the device was last seen inside it (null before the first fix). */
    private static final class Fence {
        final Geofence geofence;
        final PendingIntent intent;
        final int initialTrigger;
        Boolean inside;

        Fence(Geofence geofence, PendingIntent intent, int initialTrigger) {
            this.geofence = geofence;
            this.intent = intent;
            this.initialTrigger = initialTrigger;
        }
    }

    private static final List<Fence> FENCES = new ArrayList<>();
    private static LocationListener listener;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final LocationManager manager;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        List<String> ids = new ArrayList<>();
        for (Geofence g : request.geofences) ids.add(g.requestId);
        synchronized (FENCES) {
            removeGeofences(ids);
            for (Geofence g : request.geofences) FENCES.add(new Fence(g, pendingIntent, request.initialTrigger));
            if (listener == null) {
                listener = this::onLocation;
                manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
            }
        }
        Location known = FusedLocationProviderClient.newestKnown(manager);
        if (known != null) MAIN.post(() -> onLocation(known));
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        List<String> ids = new ArrayList<>();
        synchronized (FENCES) {
            for (Fence f : FENCES) if (f.intent.equals(pendingIntent)) ids.add(f.geofence.requestId);
        }
        removeGeofences(ids);
        return Tasks.forResult(null);
    }

    public void removeGeofences(List<String> requestIds) {
        synchronized (FENCES) {
            FENCES.removeIf(f -> requestIds.contains(f.geofence.requestId));
            if (FENCES.isEmpty() && listener != null) {
                manager.removeUpdates(listener);
                listener = null;
            }
        }
    }

    private void onLocation(Location location) {
        List<Fence> fences;
        synchronized (FENCES) {
            fences = new ArrayList<>(FENCES);
        }
        for (Fence f : fences) {
            boolean inside = f.geofence.contains(location);
            boolean entered = inside && (f.inside == null ? (f.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0 : !f.inside);
            boolean left = !inside && f.inside != null && f.inside;
            f.inside = inside;
            if (entered) {
                send(f, Geofence.GEOFENCE_TRANSITION_ENTER);
                MAIN.postDelayed(() -> {
                    if (Boolean.TRUE.equals(f.inside) && FENCES.contains(f)) send(f, Geofence.GEOFENCE_TRANSITION_DWELL);
                }, f.geofence.loiteringDelay);
            } else if (left) {
                send(f, Geofence.GEOFENCE_TRANSITION_EXIT);
            }
        }
    }

    private void send(Fence f, int transition) {
        if ((f.geofence.transitionTypes & transition) == 0) return;
        Intent extras = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_GEOFENCES, new ArrayList<>(Collections.singletonList(f.geofence)));
        try {
            f.intent.send(context, 0, extras);
        } catch (PendingIntent.CanceledException e) {
            removeGeofences(Collections.singletonList(f.geofence.requestId));
        }
    }
}
