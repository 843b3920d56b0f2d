package com.gardafen.members.sdk.utils.geofence;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.Data;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Listener for geofence transition changes.
 *
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition.
 */
public final class GeofenceTransitionsIntentService extends IntentService {

	/**
	 * Action of the in-package broadcast sent after each handled transition when running as an
	 * SDK.
	 */
	private static final String GEOFENCE_EVENT_TEST = "gardafen.intent.action.GEOFENCE_EVENT";

	/**
	 * These fields are filled by getRequestID and processRequestID and then read by the limit
	 * check, the notification and the database record.
	 */
	private String requestID = "";
	private String notificationName = "";
	private String geofenceName = "";
	private String title = "";
	private String message = "";
	private TDGeofence storedGeofence = null;
	private Notification notification = null;

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        // Only a transition without an error is handled; otherwise just the error code is logged.
        if (!event.hasError()) {

            final int geofenceTransition = event.getGeofenceTransition();
            final List<Geofence> triggeredGeofences = event.getTriggeringGeofences();

            // Get the Request ID from the triggered geofence
            getRequestID(triggeredGeofences);

            if (requestID.isEmpty()) {
                Logger.TDLogE(this, "error: No request ID");
                return;
            }
            else {
                try {
                    // Any exception while parsing the ID or loading the geofence and notification
                    // stops handling, so nothing is shown or broadcast.
                    processRequestID();
                }
                catch (Exception e) {
                    Logger.TDLogE(this,"error: processing Request ID: " + e.getMessage());
                    return;
                }
            }

            Logger.TDLogI(this, "received " + triggeredGeofences.size() + " geofence events, transition type: " + geofenceTransition + ", notification: " + requestID);

            // Check if the limits have reached the max to show the notification
            if (!Misc.isSdk() && checkLimits(notification, storedGeofence)) {
                Logger.TDLogW(this,"limit reached for geofence notification");
                return;
            }
            else if(Misc.isSdk()) {

	            HashMap<String, Object> geofencePayload = GeofenceHandler.buildNotificationPayload(getApplicationContext(), notificationName, geofenceName);
                if (Gardafen.getGeofenceEventListener() != null) {
                    Gardafen.getGeofenceEventListener().onEvent(geofencePayload);
                }

	            // Broadcast the geofence event within the app package
	            Intent testEvent = new Intent(GEOFENCE_EVENT_TEST);
	            if (geofencePayload != null) {
		            testEvent.putExtra("gardafen_intent_geofence_payload", geofencePayload);
	            }

	            // Restricting the broadcast to this package keeps other apps from receiving the
	            // payload.
	            testEvent.setPackage(getPackageName());
	            sendBroadcast(testEvent);

            }
            // if the main activity is not resumed then show notification
            else if(!MainActivity.isMainActResumed) {
                displayGeofenceNotification();
            }
        }
        else {
            Logger.TDLogE(this,"error code: " + event.getErrorCode());
        }
    }

    /**
     * Display the notification in upper area of the device
     */
    private void displayGeofenceNotification() {

        try {

            // Example: latitude 40.5 and longitude -3.2 give "<40.5,-3.2>". A null storedGeofence
            // throws here; the catch below logs it and nothing is shown.
            String label = "<" + storedGeofence.latitude + "," + storedGeofence.longitude + ">";

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                                                                        .setSmallIcon(R.drawable.icn_stat)
                                                                        .setContentText(message)
                                                                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                                                                        .setContentTitle(title);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(NotificationCompat.CATEGORY_ALARM);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            // From Android 8, a channel with this ID must already exist or the system drops
	            // the notification.
	            builder.setChannelId("NOTIFICATION_CHANNEL_ID_GENERAL");
            }

            // Create intent to put into pending intent
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("com.gardafen.members.AppMainActivity");
            Intent notificationBarClickIntent = new Intent();
            notificationBarClickIntent.setClass(getApplicationContext(), c);
            notificationBarClickIntent.putExtra("intent_geofence_notification_name", notificationName);
            notificationBarClickIntent.putExtra("intent_geofence_label", label);

            // With request code 0 and FLAG_UPDATE_CURRENT, each new notification overwrites the
            // extras of the earlier pending intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    notificationBarClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent);

            // Send tracking event
            if (ApiInstance.activityHelper != null) {
                ApiInstance.activityHelper.trackScreen("notifications/geofence/" + notificationName + label);
                ApiInstance.dispatchPiwikEvents();
            }

            android.app.Notification resultNotification = builder.build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A fixed ID of 1 means each geofence notification replaces the previous one.
            notificationManager.notify(1, resultNotification);

	        // Saves to database the triggered notifications
            registerTriggeredNotification(notification, storedGeofence);
        }
        catch (Exception e) {
            Logger.TDLogE(this,"error displaying notification: " + e.getMessage());
        }
    }

    /**
     * The Request ID is a string passed to the geofence request. Inside the string is the name of the
     * notification and also the ID of the geofence. Example: name:geofenceID. Process the string to split
     * and assign each to the corresponding variable.
     *
     */
    private void processRequestID() throws Exception {

        // split drops trailing empty parts, so "name:" gives one part and nothing is assigned.
        String[] r = requestID.split(":");

        if (r.length > 1) {

            String id = r[1];

            notificationName = r[0];

            int matches = Misc.countStringMatches(requestID, ":");

            // With more than one separator, the name comes from the third part without its first
            // two characters, and no geofence, title or message is loaded.
            if (matches > 1) {
                geofenceName = r[2].substring(2);
                storedGeofence = null;
                notification = null;
                title = "";
                message = "";
            }
            else {
                storedGeofence = ApiInstance.data.getGeofenceById(id);

                if (storedGeofence != null) {

                    if (notificationName != null && !notificationName.isEmpty()) {

                        geofenceName = storedGeofence.name;
                        notification = ApiInstance.data.getNotificationByName(notificationName);

                        if (notification != null) {

                            Pair<String, String> titleMessage = GeofenceHandler.getTitleAndMessage(notification.title,
                                    notification.message, notification.titleDynamic, notification.messageDynamic, geofenceName);

                            title = titleMessage.first;
                            message = titleMessage.second;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the request ID from the geofence transition event.
     *
     * @param triggeredGeofences Triggered geofences.
     */
    private void getRequestID(List<Geofence> triggeredGeofences) {

        // Only the first triggering geofence is used. The ID is cut from its text form between
        // "CIRCLE id:" (10 characters) and " transitions:". Example: "CIRCLE id:promo:42
        // transitions:1" gives "promo:42".
        for (Geofence g: triggeredGeofences) {

            int startPos = g.toString().indexOf("CIRCLE id:");
            int endPos = g.toString().indexOf(" transitions:");

            requestID = g.toString().substring(startPos + 10, endPos);

            break;
        }
    }

	/**
	 * Verifies that the minimum time between notification (same notification) is respected.
	 *
	 * @param triggeredNotifications array of trigger notifications
	 * @param minimumRepeatDelay time between notifications in seconds
	 * @return True if past nearest occurrence is less than periodRepeat. False otherwise.
	 */
    private boolean checkMinimumRepeatDelayLimit(ArrayList<String> triggeredNotifications, int minimumRepeatDelay, TDGeofence storedGeofence) {

	    // A missing geofence counts as a reached limit. A delay of 0 means no repeat restriction.
	    if (storedGeofence == null) {
	    	return true;
	    }

	    if (minimumRepeatDelay == 0) {
		    return false;
	    }

        for (int i = 0; i < triggeredNotifications.size(); ++i) {
            String[] split = triggeredNotifications.get(i).split(":");
            // Entries hold millis followed by the geofence's text form from
            // registerTriggeredNotification, so that text must begin with lat:lon.
            double lat = Double.parseDouble(split[1]);
            double lon = Double.parseDouble(split[2]);

            // Only if notification has the same lat and lon do period check
            if (lat == storedGeofence.latitude && lon == storedGeofence.longitude) {

            	long triggeredAt = Long.parseLong(split[0]);
	            long currentTime = System.currentTimeMillis();

	            // Elapsed time is truncated to whole seconds. Example: with a delay of 3600, an
	            // entry 3599.9 s old gives 3599 and still blocks.
	            if (((currentTime - triggeredAt) / 1000) < minimumRepeatDelay) {
	                return true;
	            }
            }
        }

        return false;
    }

    /**
     * Checks if the notification has reached its limits in terms of week limit and minimum repeat delay.
     *
     * @return True if the have reached the limit. False otherwise.
     */
    private boolean checkLimits(Notification notification, TDGeofence storedGeofence) {

        if (notification != null && notification.campaign != null) {

            // If there are already notifications triggered.
            notification.campaign.setData(Data.deSerializeData(notification.campaign.dbData));
            Object notifications = notification.campaign.getData().get("triggered_notifications");

            if (notifications instanceof HashMap<?,?>) {

                HashMap<String, Object> hash = (HashMap<String, Object>)notifications;
                Object triggeredByNotifName = hash.get(notification.name);

                @SuppressWarnings("unchecked")
                ArrayList<String> triggeredNotifications = (ArrayList<String>)triggeredByNotifName;

                // With no history for this notification, the result is false regardless of
                // weekLimit.
                if (triggeredNotifications != null && triggeredNotifications.size() > 0) {
                    // Remove older notifications
                    long currentTime = System.currentTimeMillis();

	                // The last 7 days
                    long oneWeekAgo = currentTime - (604800000L);

                    // Pruning changes only this in-memory copy. registerTriggeredNotification
                    // deserializes dbData again.
                    for (int i = 0; i < triggeredNotifications.size(); ++i) {

                    	String[] split = triggeredNotifications.get(i).split(":");
                        long triggeredAt = Long.parseLong(split[0]);

                        if (oneWeekAgo > triggeredAt) {
                            triggeredNotifications.remove(i);
                            // Stepping back after a removal keeps the next entry from being
                            // skipped.
                            i--;
                        }
                    }

                    // A week limit of N blocks the notification once N entries fall within the
                    // last 7 days.
                    if (triggeredNotifications.size() >= notification.weekLimit) {
	                    return true;
                    }
                    else {
	                    return checkMinimumRepeatDelayLimit(triggeredNotifications, notification.minimumRepeatDelay, storedGeofence);
                    }
                }
            }
        }
        else {
	        return true;
        }

        return false;
    }

	/**
	 * When a geofence event is triggered, save it to the geofence geo campaign data
	 *
	 * @param notification notification to save
	 * @param storedGeofence the stored geofence
	 */
    private void registerTriggeredNotification(Notification notification, TDGeofence storedGeofence) {

        // Saving covers three cases: the list exists and is appended to; the name is new and gets
        // a list; or no "triggered_notifications" map exists yet and one is created.
        if (storedGeofence != null && notification != null && notification.campaign != null && ApiInstance.data != null) {

            String data = System.currentTimeMillis() + ":" + storedGeofence.toString();
            notification.campaign.setData(Data.deSerializeData(notification.campaign.dbData));
            HashMap<String,Object> geofenceData = notification.campaign.getData();
            Object notifications = geofenceData.get("triggered_notifications");

            if (notifications instanceof HashMap<?,?>) {

                HashMap<String, Object> hash = (HashMap<String, Object>)notifications;
                Object triggeredByNotifName = hash.get(notification.name);

                @SuppressWarnings("unchecked")
                ArrayList<String> triggeredNotifications = (ArrayList<String>)triggeredByNotifName;

                if (triggeredNotifications != null) {
                    triggeredNotifications.add(data);
                    saveTriggeredNotificationsChanges(notification.campaign, geofenceData);
                }
                else {
                    triggeredNotifications = new ArrayList<>();
                    triggeredNotifications.add(data);
                    hash.put(notification.name, triggeredNotifications);
                    saveTriggeredNotificationsChanges(notification.campaign,geofenceData);
                }
            }
            else {
                ArrayList<String> triggeredNotifications = new ArrayList<>();
                triggeredNotifications.add(data);

                HashMap<String, Object> hash = new HashMap<>();
                hash.put(notification.name, triggeredNotifications);

                geofenceData.put("triggered_notifications", hash);

                saveTriggeredNotificationsChanges(notification.campaign,geofenceData);
            }
        }
    }

    /**
     * Save the data changes with the geofence notification being triggered.
     *
     * @param campaign The GeoCampaign.
     * @param geofenceData The updated geofence data.
     */
    private void saveTriggeredNotificationsChanges(GeoCampaign campaign, HashMap<String,Object> geofenceData) {
        // Persists the whole map, replacing the campaign's stored data.
        campaign.dbData = ApiInstance.data.serializeData(geofenceData);
        campaign.save();
    }

}
