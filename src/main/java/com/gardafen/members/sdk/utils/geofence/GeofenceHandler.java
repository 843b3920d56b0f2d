/*
 * Keeps a set of at most twenty geofences, built from stored campaign data, registered with Google
 * Play location services, and turns stored campaign data into notification payloads for fence
 * transitions. setGeofences posts its work to this HandlerThread's looper. There it throttles by
 * time and distance, expands each campaign's notifications and fences into a sorted list, and
 * hands registration to connectGoogleApiClientAndExecute, which queues tasks until the
 * GoogleApiClient connects. A connected run that finds no location callback starts passive
 * location updates, whose results feed back into setGeofences. In SDK mode, campaign and
 * notification details are stored as JSON in shared preferences for buildNotificationPayload;
 * otherwise request ids are saved as MonitoredGeofence records that clearGeofences removes.
 */
package com.gardafen.members.sdk.utils.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.MonitoredGeofence;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registration work runs as runnables posted to this thread's looper, so the throttling fields
 * below are read and written one run at a time; clearGeofences resets them by posting too.
 */
public final class GeofenceHandler extends HandlerThread {

    /**
     * GAC used to set geofences / location listeners.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Non-null once passive location updates are requested. setGeofences requests them only while
     * this is null, and stopLocationUpdates sets it back to null so a later registration requests
     * them again.
     */
    private LocationCallback locationCallback = null;

    // location at which geofences were last registered
    private Location lastKnownLocation;

    // time at which geofences were last registered, -1 if never
    private long lastGeofenceUpdateTime = -1;

    /**
     * Rebuilt from scratch on each accepted run of setGeofences and capped at twenty entries;
     * registerGeofences sends exactly this list.
     */
    private List<Geofence> geofenceList = new ArrayList<>();
    private PendingIntent mGeofencePendingIntent;

    /**
     * Distance in miles to the farthest registered geofence. After user traveled this distance, we need to force location update.
     * -1 means we haven't updated our geofences yet.
     */
    private float trackedRadius = -1;
    /**
     * Radius in meters, used when a fence and its campaign both give a radius of zero.
     */
    private final float RADIUS_DEFAULT = 100;

    private Handler handler;

    // tasks waiting for the GAC to connect, run in order by onConnected
    private final List<OnConnectTask> pendingConnectTasks = new ArrayList<>();

    /**
     * Lazily builds the handler on this thread's looper. getLooper returns null when the thread is
     * not alive, and callers then skip their work rather than post it.
     */
    private Handler getHandler() {
        if (handler != null)
            return handler;

        Looper looper = getLooper();
        if (looper == null)
            return null;

        handler = new Handler(looper);
        return handler;
    }

    public GeofenceHandler() {
        // The second argument is the thread priority passed to HandlerThread. The thread is
        // started before the handler is built because the looper only exists once the thread runs.
        super("td__geofence_handler", 1);
        start();
        getHandler();
    }

    /**
     * Set new geofences based on a location update.
     *
     * @param loc - Last known location used to calculate the new geofences
     */
    public void setGeofences(final Location loc) {
        Handler h = getHandler();
        if (h == null)
            return;
        if (loc == null)
            return;

        // All filtering and registration happen on the handler thread, so callers on any thread,
        // including the location callback, return at once.
        h.post(new Runnable() {
            @Override
            public void run() {
                if (ApiInstance.appContext == null) {
                    return;
                }
                // While campaign data is being fetched, the location is dropped, not deferred; a
                // later location update must arrive to trigger registration.
                if (BackgroundDownloader.fetchingGeofencesInProgress) {
                    return;
                }
                // check the last coordinate, and skip if it's the same as this location.
                if (lastKnownLocation != null) {
                    if ((loc.getLatitude() == lastKnownLocation.getLatitude())
                            && (loc.getLongitude() == lastKnownLocation.getLongitude())) {
                        return;
                    }
                }
                Logger.TDLogI(this, "GeofenceHandler: received location update " + loc + ", last known location: " + lastKnownLocation);
                // if we registered some geofences recently, skip this.
                if (lastGeofenceUpdateTime != -1) {
                    // Milliseconds to minutes. For example, 300000 ms since the last registration
                    // gives 5.0, which is under 10, so the location is ignored.
                    float minutesElapsed = (float) (System.currentTimeMillis() - lastGeofenceUpdateTime) / (float) 60000;
                    Logger.TDLogI(this, "GeofenceHandler: " + minutesElapsed + " elapsed from last location update");
                    if (minutesElapsed < 10) {
                        return;
                    }
                }
                // if we've traveled less than the tracked radius from the last-known coordinate, skip this.
                if (lastKnownLocation != null && trackedRadius != -1) {
                    // Worked case: with trackedRadius 2.5 and a move of 3000 meters, the distance
                    // is 3000 × 0.0006213712 ≈ 1.86 miles, which is below 2.5, so nothing is
                    // re-registered.
                    float miles = metersToMiles(lastKnownLocation.distanceTo(loc));
                    Logger.TDLogI(this, "GeofenceHandler: " + miles + " miles traveled from last location update, trackedRadius: " + trackedRadius);
                    if (miles < trackedRadius) {
                        return;
                    }
                }
                // Both values are recorded before the fences are built. Even a run that fails in
                // the try block below therefore blocks further runs for ten minutes and measures
                // travel from this location.
                lastGeofenceUpdateTime = System.currentTimeMillis();
                lastKnownLocation = loc;
                try {
                    List<GeoCampaign> campaigns = ApiInstance.data.getGeoCampaigns();

                    List<TDGeofence> geofences = new ArrayList<>();
                    // Expands every campaign into one fence per notification and geofence pair.
                    // For example, 2 notifications and 3 geofences yield 6 entries that share
                    // coordinates but differ in transition type, delay and notification name.
                    for (GeoCampaign campaign : campaigns) {
                        for (Notification n : campaign.notifications) {
                            for (TDGeofence g : campaign.geofences) {
                                TDGeofence g1 = new TDGeofence();
                                g1.latitude = g.latitude;
                                g1.longitude = g.longitude;
                                g1.transitionType = getTransitionType(n.type);
                                g1.delay = n.delay;
                                g1.notificationName = n.name;
                                g1.id = g.id;

                                double radius = g.radius;
                                // A zero or NaN fence radius falls back to the campaign's radius;
                                // a campaign radius of zero is handled later by RADIUS_DEFAULT.
                                if (radius == 0.0 || Double.isNaN(radius))
                                    radius = campaign.radius;
                                g1.radius = radius;
                                g1.campaign = g.campaign;
                                g1.name = g.name;
                                geofences.add(g1);
                            }
                        }
                    }
                    geofenceList.clear();

                    for (TDGeofence g : geofences) {
                        Location g_loc = new Location("");
                        g_loc.setLatitude(g.latitude);
                        g_loc.setLongitude(g.longitude);
                        // Distance from the current location in miles, used for the sort order and
                        // to grow trackedRadius.
                        g.distMiles = metersToMiles(loc.distanceTo(g_loc));
                    }
                    // Sorted in TDGeofence's natural order. The loop below keeps the first twenty
                    // in that order, so which fences survive the cap depends on that ordering.
                    Collections.sort(geofences);

                    // use these to aggregate campaign and notification data if we're running SDK
                    HashMap<String, Map<String, Object>> campaignsDict = new HashMap<>();
                    HashMap<String, Map<String, Object>> notificationsDict = new HashMap<>();

                    for (int i = 0; i < geofences.size(); i++) {
                        TDGeofence g = geofences.get(i);
                        // Example: a fence whose own radius and campaign radius are both zero gets
                        // 100 meters.
                        float radius = (g.radius == 0.0 ? RADIUS_DEFAULT : (float) g.radius);

                        // Used only for the log line, which formats the distance with at least
                        // four decimals and US separators.
                        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
                        nf.setMinimumFractionDigits(4);

                        Logger.TDLogI(this, "GeofenceHandler: adding geofence at distance: " + nf.format(g.distMiles) + ", coordinate: " + g.latitude + ", " + g.longitude + ", id: " + g.id + ", type: " + g.transitionType + ", delay: " + g.delay + " minutes, radius: " + radius + " meters.");
                        // The request id ties a transition back to its notification and fence:
                        // notification "promo" with fence id "42" gives "promo:42". In SDK mode
                        // the fence name is appended, as in "promo:42:__Mall".
                        String geofence_request_id = g.notificationName + ":" + g.id;
                        if (Misc.isSdk()) {
                            geofence_request_id += ":__" + g.name;
                        }
                        // Ids are cut to 100 characters, so two ids that share their first 100
                        // characters end up identical.
                        if (geofence_request_id.length() > 100)
                            geofence_request_id = geofence_request_id.substring(0, 100);

                        MonitoredGeofence monitored = new MonitoredGeofence(geofence_request_id);
                        // Outside SDK mode, each request id is saved as a MonitoredGeofence
                        // record, which clearGeofences later reads to remove fences by id. In SDK
                        // mode, campaign and notification details are collected instead.
                        if (!Misc.isSdk())
                            monitored.save();
                        else if (g.campaign != null) {
                            // Each campaign and notification is stored once, under its name, by
                            // the first fence that references it.
                            if (!campaignsDict.containsKey(g.campaign.name)) {
                                Map<String, Object> c_dict = new HashMap<>();
                                c_dict.put("updated", g.campaign.updatedDate);
                                campaignsDict.put(g.campaign.name, c_dict);
                            }
                            // A notification not found by name adds no entry, and
                            // buildNotificationPayload then returns only the geofence name for it.
                            Notification n = ApiInstance.data.getNotificationByName(g.notificationName);
                            if (n != null && !notificationsDict.containsKey(g.notificationName)) {
                                Map<String, Object> n_dict = new HashMap<>();
                                n_dict.put("name", n.name);
                                n_dict.put("type", n.type);
                                n_dict.put("title", n.title);
                                n_dict.put("message", n.message);
                                n_dict.put("delay", n.delay);
                                n_dict.put("weekLimit", n.weekLimit);
                                n_dict.put("minimumRepeatDelay", n.minimumRepeatDelay);
                                n_dict.put("titleDynamic", n.titleDynamic);
                                n_dict.put("messageDynamic", n.messageDynamic);
                                // campaign_name links the notification to its entry in the
                                // campaign JSON, which buildNotificationPayload looks up.
                                n_dict.put("campaign_name", n.campaign.name);
                                notificationsDict.put(g.notificationName, n_dict);
                            }
                        }

                        // The loitering delay converts the notification delay from minutes to
                        // milliseconds, so a delay of 5 becomes 300000 ms; it only matters for
                        // dwell transitions.
                        Geofence geofence = new Geofence.Builder()
                                // Set the request ID, string to identify the geofence.
                                .setRequestId(geofence_request_id)
                                .setCircularRegion(
                                        g.latitude,
                                        g.longitude,
                                        radius
                                )
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setTransitionTypes(g.transitionType)
                                .setLoiteringDelay(g.delay * 60 * 1000)
                                .build();
                        geofenceList.add(geofence);
                        // trackedRadius keeps the largest distance among fences registered so far;
                        // no code here lowers it.
                        if (g.distMiles > trackedRadius)
                            trackedRadius = g.distMiles;
                        // Stops right after the twentieth fence is added, when the size is 20 >
                        // 19.
                        if (geofenceList.size() > 19) {
                            break;
                        }
                    }
                    if (Misc.isSdk()) {
                        SharedPreferences prefs = Misc.getSDKPref(ApiInstance.appContext);
                        // Each pref is written only when its map is non-empty, so a run with no
                        // campaign data leaves the previous JSON in place. commit writes
                        // synchronously on this handler thread.
                        if (campaignsDict.size() > 0) {
                            prefs.edit().putString(GARDAFEN_SDK_PREF_GEOFENCE_CAMPAIGNS, JSON.toJSON(campaignsDict).toString()).commit();
                        }
                        if (notificationsDict.size() > 0) {
                            prefs.edit().putString(GARDAFEN_SDK_PREF_GEOFENCE_NOTIFICATIONS, JSON.toJSON(notificationsDict).toString()).commit();
                        }
                    }

                    // connect to GAC (if we haven't already) and register listeners
                    connectGoogleApiClientAndExecute(new OnConnectTask() {
                        @Override
                        public void run(GoogleApiClient googleApiClient) {
                            // Passive updates are requested the first time a connected run finds
                            // no callback; their locations come back through setGeofences.
                            if (locationCallback == null) {
                                setLocationUpdates();
                            }
                            registerGeofences();
                        }
                    });
                } catch (Exception e) {
                    // Any failure ends the run here after lastGeofenceUpdateTime was already set.
                    // This includes a null notification type reaching the switch in
                    // getTransitionType.
                    Logger.TDLogE(this, "GeofenceHandler :" + "error adding geofences: " + e.getMessage());
                }
            }
        });
    }

    private void setLocationUpdates() {
        // The interval of 900000 ms is 15 minutes and the fastest interval is 300000 ms, or 5
        // minutes. PRIORITY_NO_POWER only delivers locations produced by other requests, so
        // updates may come rarely.
        LocationRequest locationRequest = new LocationRequest();
        int interval = 900000;
        locationRequest.setInterval(interval);
        locationRequest.setFastestInterval((long) (interval / 3));
        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                if (result == null) {
                    return;
                }
                List<Location> locationResultList = result.getLocations();
                if (locationResultList.size() == 0) {
                    return;
                }
                // Only the first location in a batch is used; the filters in setGeofences decide
                // whether it leads to new fences.
                GeofenceHandler.this.setGeofences(locationResultList.get(0));
            }
        };
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(ApiInstance.appContext);
        client.requestLocationUpdates(locationRequest, this.locationCallback, null);
    }

    /**
     * Registers the list of Geofences specified in geofenceList with Location Services.
     */
    private void registerGeofences() {

        GeofencingRequest request = getGeofencingRequest();
        if (request == null) {
            return;
        }

        final GeofencingClient client = LocationServices.getGeofencingClient(ApiInstance.appContext);
        final PendingIntent pendingIntent = getGeofencePendingIntent();
        // Old fences tied to this PendingIntent are removed first, and the new ones are added when
        // removal completes, whether it succeeded or not. Adding before the removal would let the
        // removal delete the new fences too.
        client.removeGeofences(pendingIntent).addOnCompleteListener(task -> client.addGeofences(request, pendingIntent));
    }

    /**
     * "exit" and "dwell" map to their transition flags, and any other text maps to enter; a null
     * type throws from the switch.
     */
    private int getTransitionType(String type) {
        switch (type) {
            case "exit":
                return Geofence.GEOFENCE_TRANSITION_EXIT;
            case "dwell":
                return Geofence.GEOFENCE_TRANSITION_DWELL;
            default:
                return Geofence.GEOFENCE_TRANSITION_ENTER;
        }
    }

    private GeofencingRequest getGeofencingRequest() {
        // An empty list yields null, and registerGeofences then leaves earlier registrations in
        // place.
        if (geofenceList.size() == 0)
            return null;

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(geofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }

        // Request code 0 and the same service intent make every call return a PendingIntent equal
        // to earlier ones. This lets removeGeofences match fences added by an earlier call, and
        // FLAG_UPDATE_CURRENT refreshes the existing intent's extras.
        Intent intent = new Intent(ApiInstance.appContext, GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(ApiInstance.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Rebuilds a transition payload from the JSON that setGeofences stored in SDK mode. The result
     * holds a notification map, a campaign map when the notification names a campaign, and the
     * geofence name when it is non-empty. A null geofence name or a null or empty notification
     * name returns null.
     */
    public static HashMap<String, Object> buildNotificationPayload(Context context, String notification_name, String geofence_name) {
        if (geofence_name == null || notification_name == null || notification_name.isEmpty()) {
            return null;
        }

        HashMap<String, Object> result = new HashMap<>();

        SharedPreferences prefs = Misc.getSDKPref(context);

        String campaigns_json_str = prefs.getString(GARDAFEN_SDK_PREF_GEOFENCE_CAMPAIGNS,
                null);
        String notifications_json_str = prefs.getString(GARDAFEN_SDK_PREF_GEOFENCE_NOTIFICATIONS,
                null);

        try {
            // getJSONObject throws when the notification name is absent, so the catch below
            // handles missing entries and leaves only the geofence name.
            JSONObject all_notifications = new JSONObject(notifications_json_str);
            JSONObject this_notification = all_notifications.getJSONObject(notification_name);

            if (this_notification != null) {
                String notification_title_with_placeholder = this_notification
                        .optString("title");
                String notification_message_with_placeholder = this_notification
                        .optString("message");
                String notification_title_dynamic = this_notification
                        .optString("titleDynamic");
                String notification_message_dynamic = this_notification
                        .optString("messageDynamic");

                // optString gives empty strings for missing keys, so absent dynamic texts fall
                // back to the placeholder texts.
                Pair<String, String> title_and_message = GeofenceHandler.getTitleAndMessage(
                        notification_title_with_placeholder,
                        notification_message_with_placeholder,
                        notification_title_dynamic,
                        notification_message_dynamic,
                        geofence_name
                );

                HashMap<String, Object> notification = new HashMap<>();
                notification.put("title", title_and_message.first);
                notification.put("message", title_and_message.second);
                notification.put("name", this_notification
                        .optString("name"));
                notification.put("type", this_notification
                        .optString("type"));
                notification.put("delay", this_notification
                        .optInt("delay"));
                notification.put("weekLimit", this_notification
                        .optInt("weekLimit"));
                notification.put("minimumRepeatDelay", this_notification
                        .optInt("minimumRepeatDelay"));

                result.put("notification", notification);

                // An empty campaign name leaves out the campaign map.
                String campaign_name = this_notification.optString("campaign_name");
                if (!campaign_name.isEmpty()) {

                    HashMap<String, Object> campaign = new HashMap<>();
                    campaign.put("name", campaign_name);

                    // If reading the campaigns JSON fails here, the notification map already
                    // placed in result is kept.
                    JSONObject all_campaigns = new JSONObject(campaigns_json_str);
                    JSONObject this_campaign = all_campaigns.getJSONObject
                            (campaign_name);
                    if (this_campaign != null && this_campaign.has("updated")) {
                        // updatedDate is set only when the stored campaign has an updated value.
                        campaign.put("updatedDate", this_campaign.optLong("updated"));
                    }
                    result.put("campaign", campaign);
                }
            }
        } catch (Exception e) {
            String errMsg = e.getMessage();
            Logger.TDLogI(GeofenceHandler.class, "error processing: " + errMsg);
        }

        // Added outside the try, so the geofence name is present even when reading the stored JSON
        // fails.
        if (!geofence_name.isEmpty()) {
            result.put("name", geofence_name);
        }

        return result;
    }

    public static Pair<String, String> getTitleAndMessage(String titleWithPlaceholder,
                                                          String messageWithPlaceholder, String titleDynamic,
                                                          String messageDynamic, String geofenceName) {

        String title = titleWithPlaceholder;
        String message = messageWithPlaceholder;
        // Example: titleDynamic "Welcome to {geofence_name}" with geofence name "Mall" gives
        // "Welcome to Mall". If any of the three strings is empty, the placeholder texts are
        // returned unchanged; null arguments throw.
        if (!titleDynamic.isEmpty() && !messageDynamic.isEmpty() && !geofenceName.isEmpty()) {
            title = titleDynamic.replace("{geofence_name}", geofenceName);
            message = messageDynamic.replace("{geofence_name}", geofenceName);
        }

        return new Pair<>(title, message);
    }

    /**
     * Work that needs a connected client; connectGoogleApiClientAndExecute runs it right away or
     * later from onConnected.
     */
    public interface OnConnectTask {
        void run(GoogleApiClient googleApiClient);
    }

    /**
     * Without location permission, the task is dropped silently. The first call builds and
     * connects the client. A call made while the client is not connected queues its task and
     * calls reconnect() if needed; onConnected runs the queued tasks in order.
     */
    public void connectGoogleApiClientAndExecute(final OnConnectTask onConnectListener) {
        if (LocationHandler.locationPermissionGranted(ApiInstance.appContext)) {
            if (this.googleApiClient == null) {
                // Without an app context, the task is neither queued nor run and no client is
                // built.
                if (ApiInstance.appContext != null) {
                    synchronized (pendingConnectTasks) {
                        // Queued before connect so the task is already in the list when
                        // onConnected fires.
                        pendingConnectTasks.add(onConnectListener);
                    }
                    this.googleApiClient = new GoogleApiClient.Builder(ApiInstance.appContext)
                            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                                @Override
                                public void onConnected(@Nullable Bundle bundle) {
                                    Logger.TDLogI(this, "Google Api Client connected! ");
                                    List<OnConnectTask> tasks;
                                    // The queue is copied and cleared under the lock, and the
                                    // tasks run outside it, so a task that queues another call
                                    // does not change the list being iterated.
                                    synchronized (pendingConnectTasks) {
                                        tasks = new ArrayList<>(pendingConnectTasks);
                                        pendingConnectTasks.clear();
                                    }
                                    for (OnConnectTask task : tasks) {
                                        task.run(googleApiClient);
                                    }
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                }
                            })
                            .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                                @Override
                                public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                                    // Failure only logs; queued tasks stay in the list until a
                                    // later onConnected runs them.
                                    Logger.TDLogE(this, "failed to connect Google Api Client: " + connectionResult);
                                }
                            })
                            .addApiIfAvailable(LocationServices.API)
                            .build();
                    this.googleApiClient.connect();
                }
            } else if (this.googleApiClient.isConnected()) {
                onConnectListener.run(googleApiClient);
            } else {
                synchronized (pendingConnectTasks) {
                    pendingConnectTasks.add(onConnectListener);
                }
                // reconnect is called once for each call made while the client is not connected.
                this.googleApiClient.reconnect();
            }
        }
    }

    public void clearGeofences() {
        connectGoogleApiClientAndExecute(new OnConnectTask() {
            @Override
            public void run(final GoogleApiClient googleApiClient) {
                // The clearing runs on a new thread rather than on the connection callback's
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // stop updating coordinates.
                        if (locationCallback != null) {
                            stopLocationUpdates();
                        }
                        // then the next location registers the fences anew, wherever and whenever
                        // it comes: the last registration is forgotten on the handler's thread,
                        // behind a location delivered before the stop and the work that it posts.
                        final Handler h = getHandler();
                        if (h != null) {
                            h.post(() -> h.post(() -> {
                                lastGeofenceUpdateTime = -1;
                                lastKnownLocation = null;
                            }));
                        }
                        // also remove all monitored geofences: the ones registered with this
                        // PendingIntent (the SDK saves no ids), then the saved ids' records.
                        LocationServices.getGeofencingClient(ApiInstance.appContext).removeGeofences(getGeofencePendingIntent());
                        // The PendingIntent removal above has already run, even when no data store
                        // is available.
                        if (ApiInstance.data == null) {
                            return;
                        }
                        List<MonitoredGeofence> monitoredGeofences = ApiInstance.data
                                .getMonitoredGeofences();
                        if (monitoredGeofences == null || monitoredGeofences.size() == 0) {
                            return;
                        }

                        List<String> requestIds = new ArrayList<>();
                        for (MonitoredGeofence geofence : monitoredGeofences) {
                            requestIds.add(geofence.requestId);
                            // Each record is deleted as its id is collected, so a second clear
                            // finds none and returns early.
                            geofence.delete();
                        }
                        LocationServices.getGeofencingClient
                                (ApiInstance.appContext).removeGeofences(requestIds);
                        Logger.TDLogI(this, "clearGeofences: removed: " + requestIds
                                .size() + " geofences");
                    }
                }).start();
            }
        });
    }

    private void stopLocationUpdates() {
        LocationServices.getFusedLocationProviderClient(ApiInstance.appContext)
                .removeLocationUpdates(this.locationCallback);
        // Clearing the field lets the next setGeofences run request updates again.
        this.locationCallback = null;
    }

    private float metersToMiles(float meters) {
        // One meter is 0.0006213712 miles, so 1609.344 m gives about 1.0 mile and 1000 m gives
        // about 0.62.
        return meters * 0.0006213712F;
    }

    public static final String GARDAFEN_SDK_PREF_FILE_SUFFIX = ".gardafen_sdk";

    /**
     * Key for the campaign JSON, keyed by campaign name with an updated value; setGeofences writes
     * it and buildNotificationPayload reads it.
     */
    public static final String GARDAFEN_SDK_PREF_GEOFENCE_CAMPAIGNS = "gardafen_sdk_pref_geofence_campaigns";
    /**
     * Key for the notification JSON, keyed by notification name, with the fields that
     * buildNotificationPayload copies into its payload.
     */
    public static final String GARDAFEN_SDK_PREF_GEOFENCE_NOTIFICATIONS = "gardafen_sdk_pref_geofence_notifications";

}
