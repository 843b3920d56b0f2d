/*
 * Supplies default app behaviour for notifications, analytics, geofences and localized strings,
 * with many members left as empty hooks or fixed return values for subclasses to replace.
 * createNotification builds the notification, lets addPushData fill the tap intent, then points
 * that intent at the given activity. trackEvent always logs to ApiInstance and only fans out to
 * the tracking listener and trackAppsFlyerEvent for successes. The geofence methods share one
 * lazily created GeofenceHandler, and prepareGeofences reaches onLastLocationReceived only through
 * an asynchronous location callback.
 */
package com.gardafen.members.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.CreditCardScanInfo;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.geofence.GeofenceHandler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActivityHelper {

    /**
     * Null until one of the three geofence methods first runs; each of them creates it on demand,
     * and later calls reuse the same instance.
     */
    protected GeofenceHandler geofenceHandler;

    /**
     * Default target for launching; createNotification does not call this and takes its activity
     * class as a parameter instead.
     */
    public Class getLaunchActivity() {
        return MainActivity.class;
    }



    public boolean useCrashlytics() { return false; }


    /**
     * Empty hook that createNotification calls only when pushData is non-null, before the intent's
     * class is set; overrides can copy the data into the intent.
     */
    public void addPushData(Intent intent, Map<String, String> pushData){
    }

    public Notification createNotification(String title, String message, Context context, Class activityClass, Map<String, String> pushData, boolean playRingtone, String channelID) {


        // No channel is given here; on Android O and later one is set below only when channelID is
        // non-null.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icn_stat)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentTitle(title);

        // The vibration starts as soon as the notification is built, not when it is shown. The
        // pattern waits 100 ms, then alternates 1500 ms on and 2500 ms off, giving six buzzes over
        // 100 + 6×1500 + 5×2500 = 21600 ms; -1 plays it once without repeating.
        if (playRingtone){
            notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/phone_ring"));
            Vibrator vibrationManager = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrationManager != null) {
                long[] mVibratePattern = new long[]{100, 1500, 2500, 1500, 2500, 1500, 2500, 1500, 2500, 1500, 2500, 1500};
                vibrationManager.vibrate(mVibratePattern, -1);
            }

        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_ALARM);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelID!=null) {
            notificationBuilder.setChannelId(channelID);
        }


        Intent intent = new Intent();
        if (pushData != null) {
            addPushData(intent, pushData);
        }
        // Set after addPushData, so the activity class passed in wins even if an override set a
        // component on the intent.
        intent.setClass(context, activityClass);

        // Each notification built here gets its own request code, so it keeps its own
        // PendingIntent and its own push data.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pendingIntent);
        return notificationBuilder.build();
    }

    public String getDisplayBrand(){

        // Null values become "" so callers can display or concatenate the result without a null
        // check.
        return Gardafen.getDisplayBrand() == null ? "" : Gardafen.getDisplayBrand();
    }
    public String getDisplayPhone(){
        return Gardafen.getDisplayPhone() == null ? "" : Gardafen.getDisplayPhone();
    }
    public String getDisplayEmail(){
        return Gardafen.getDisplayEmail() == null ? "" : Gardafen.getDisplayEmail();
    }

    public void trackEvent(String action, String category, String label) {
        trackEvent(action,category,label,false);
    }
    /**
     * The three-argument overload passes false. Only a success sends the listener a map {type:
     * "event", name: action} and sends trackAppsFlyerEvent a map with success = true.
     */
    public void trackEvent(String action, String category, String label, boolean isSuccess) {
        Logger.TDLogI(ApiInstance.class, " analytics event: " + action + ", category: " + category + ", label: " + label);
        ApiInstance.trackPiwikEvent(action,category,label);
        if(isSuccess) {

            Gardafen.TrackingEventListener tracker = Gardafen.getTrackingEventListener();
            if (tracker != null) {
                HashMap<String, String> eventData = new HashMap<>();
                eventData.put("type", "event");
                eventData.put("name", action);
                tracker.onTrackingEvent(eventData);
            }

            HashMap<String, Object> eventValues = new HashMap<>();
            eventValues.put("success", true);
            trackAppsFlyerEvent(action, eventValues);
        }
    }

    public void trackAppsFlyerEvent(String action, Map<String, Object> eventValues) {
        // String.valueOf turns a null map into "null" instead of throwing; the base version only
        // logs.
        String eventValuesString = String.valueOf(eventValues);
        Logger.TDLogI(ApiInstance.class, " App Flyer analytics event: " + action + ", values: " + eventValuesString);
    }

    public void trackAppsFlyerEvent(String action, String category, String label) {
        Logger.TDLogI(ApiInstance.class, " App Flyer analytics event: " + action + ", category: " + category + ", label: " + label);
    }
    public void trackScreen(String screen) {
        ApiInstance.trackPiwikScreen(screen);
    }

    public void logException(Exception exception) {}

    public void logEvent(AnalyticsEventType eventType, String eventTitle) {}
    public void logEvent(AnalyticsEventType eventType, String eventTitle, Map<String, String> props) {}

    /**
     * Card scanning is off by default, matching the no-op runCardIOIntent and the null from
     * getCreditCardInfo.
     */
    public boolean canReadCardWithCardIO() { return false; }

    public void runCardIOIntent(MainActivity act) {}

    public CreditCardScanInfo getCreditCardInfo(Intent intent) { return  null; }

    public void prepareGeofences() {
        // Initialize geofenceHandler if it is null
        if (geofenceHandler == null) {
            geofenceHandler = new GeofenceHandler();
        }
        // Check for Last Location
        try {
            // A NoSuchMethodError while getting the client or the last location is swallowed, and
            // geofences are then not set by this call.
            FusedLocationProviderClient mFusedLocationClient =
                    LocationServices.getFusedLocationProviderClient(ApiInstance.appContext);
            Task<Location> locationTask = mFusedLocationClient.getLastLocation();
            locationTask.addOnCompleteListener(task -> {
                // Failed lookups are dropped silently; a successful task may still hold a null
                // location, which is passed on unchanged.
                if(locationTask.isSuccessful()){
                    // Call onLastLocationReceived() for Geofences
                    onLastLocationReceived(locationTask.getResult());
                }
            });

        } catch (NoSuchMethodError ignored) { }

    }

    public void onLastLocationReceived(Location loc) {
        if (geofenceHandler == null) {
            geofenceHandler = new GeofenceHandler();
        }
        // Passes the location as received, including null, straight to the handler.
        geofenceHandler.setGeofences(loc);
    }

    public void clearGeofences() {
        if (geofenceHandler == null) {
            geofenceHandler = new GeofenceHandler();
        }
        geofenceHandler.clearGeofences();
    }

    public void registerDeviceInfoForPush() { /* For Overrides */ }

    public void initData(Context c) {
        /*
         * For Overrides
         */
    }

    public void beginInteraction(String tag) {
    }

    public void endInteraction(String tag) {
    }

    public void markPushNotificationOpened(final int notificationID) {
    }
    /**
     * The key is swapped for its translation when one exists and is then used as the format
     * string. For example, a translation "Hello %s" with params {"world"} gives "Hello world".
     */
    public String getLocalizedString(String key, Object... params) {
        String s = ApiInstance.translations.get(key);
        if (s != null ) {
            key = s;
        }

        try {
            Locale locale = ApiInstance.appContext.getResources().getConfiguration().locale;
            return String.format(locale, key, params);
        }catch (Exception e) {
            Logger.TDLogE(this, "getLocalizedString error: " + e.getMessage() + ", for string: " + key);
        }
        return key;
    }

}
