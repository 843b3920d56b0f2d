/*
 * Holds the SDK's process-wide state in static fields and wraps SharedPreferences access and
 * Matomo (Piwik) analytics. That state includes the application context, preferences, current
 * user, colors, typefaces and API objects. The preference helpers tolerate missing setup: setters
 * do nothing and getters return the caller's default until prefs and prefsEditor are assigned.
 * Analytics goes through getTracker, which lazily builds one cached Tracker, and trackHelper,
 * which adds fixed, app-set and per-user dimensions to each screen view or simple event. Screen
 * and action triggers read a "piwikEvent" JSON block and keep its dimensions in
 * actionTrackingDimensions across calls until an event asks to clear them.
 */
package com.gardafen.members.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.ActionTrigger;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PiwikEvent;
import com.gardafen.members.sdk.utils.ScreenTrigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.TrackHelper;

/**
 * Class that has all the needed properties and methods for the SDK
 */
public final class ApiInstance {


    /**
     * SharedPreferences keys
     */
    public static final String PREF_SERVER = "pref_server";
    public static final String PREF_DID_LOG_IN = "pref_did_log_in";

    public static final String PREF_LAST_OPENED_CONSULT_ID = "pref_consult_id";
    public static final String PREF_LAST_PROCESSED_CONSULT_STATUS = "pref_consult_status";

    public static final String PREF_POLLING_MAX_TIME = "pref_polling_max_time";

    public static final String PREF_POLLING_CONFIG_FOREGROUND_DELAY = "pref_polling_config_foreground_delay";
    public static final String PREF_POLLING_CONFIG_BACKGROUND_DELAY = "pref_polling_config_background_delay";
    public static final String PREF_POLLING_CONFIG_FAILURE_COEFF = "pref_polling_config_failure_coeff";
    public static final String PREF_LAST_SCREENS_RETRIEVAL = "pref_last_screens_retrieval";
    public static final String PREF_LAST_SCREENS_LOGGED_IN_RETRIEVAL = "pref_last_screens_logged_in__retrieval";
    public static final String PREF_WAITING_ROOM_POLLING_START = "pref_waiting_room_polling_start";
    public static final String PREF_APP_LOCKOUT = "pref_app_lockout";
    public static final String PREF_ALERT_VIEW = "pref_alert_view";
    public static final String PREF_DEEP_LINK_PARAMS = "pref_deep_link_params";
    public static final String PREF_MONITORING_LOCATION_ENABLED="pref_monitoring_location_enabled";
    public static final String PREF_LOCATION_ALLOWED="pref_location_allowed";
    public static final String PREF_CALENDAR_ACCESS_ALLOWED = "pref_calendar_allowed";
    public static final String PREF_DEMO_MODE_ENABLED = "demo_mode_enabled";


    public static boolean isProduction;
    public static boolean isRootedDevice;
    public static boolean isAutomatedTesting;
    public static boolean videoConsultRunning;
    public static boolean sdkDemoModeEnabled;

    static Integer headerResId;
    static int headerHeight;

    /**
     Last user interaction time request values.
     */
    public static long lastRequestTime = -1;
    public static float lastNavLevel = -1;

    public static String theme = "";
    /** Set this boolean if you want to block user interaction. **/
    public static boolean userInteractionEnabled = true;

    public static float density;
    public static float scaledDensity;

    public static User currentUser = null;
    /**
     * This is the only instance field here, so it belongs to whichever ApiInstance the caller
     * holds, not to the shared static state.
     */
    public int screenHeight;

    public static Context appContext = null;
    public static Data data;
    public static SharedPreferences prefs = null;
    public static SharedPreferences.Editor prefsEditor = null;

    public static View headerView;
    public static BackgroundDownloader backgroundDownloader;

    public static DataManager dataManager;

    public static int pollingConsultId = -1;
    public static GardafenAPI gardafenAPI;
    static URLResponse sdkUrlResponse;

    public static ActivityHelper activityHelper;
    public static String apiKey = null;
    public static HashMap<String, String> translations = new HashMap<String, String>();

    public static Integer primaryColor;
    public static Integer secondaryColor;
    public static Integer tertiaryColor;
    public static Integer errorColor;
    public static Integer errorTextColor;

    public static Typeface EFFRA_LIGHT;
    public static Typeface EFFRA_LIGHT_ITALIC;
    public static Typeface EFFRA_REGULAR;
    public static Typeface EFFRA_REGULAR_ITALIC;
    public static Typeface EFFRA_MEDIUM;
    public static Typeface EFFRA_MEDIUM_ITALIC;
    public static Typeface EFFRA_BOLD;
    public static Typeface EFFRA_BOLD_ITALIC;


    private static ApiInstance apiInstance;

    /**
     * Each construction overwrites the static apiInstance, so a newly created object becomes the
     * one getApiInstance returns.
     */
    public ApiInstance() {
        apiInstance = this;
    }

    public static Context getContext(){
        return appContext;
    }

    /**
     * Each typeface is loaded only while its field is null, so repeated calls reuse fonts already
     * loaded. appContext must be set first, because every load reads its assets.
     */
    public static void populateTypefaces(){
        if(EFFRA_LIGHT== null)
            EFFRA_LIGHT = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light.ttf");
        if(EFFRA_LIGHT_ITALIC== null)
            EFFRA_LIGHT_ITALIC = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light Italic.ttf");
        if(EFFRA_REGULAR== null)
            EFFRA_REGULAR = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra.ttf");
        if(EFFRA_REGULAR_ITALIC== null)
            EFFRA_REGULAR_ITALIC = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Italic.ttf");
        if(EFFRA_MEDIUM== null)
            EFFRA_MEDIUM = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium.ttf");
        if(EFFRA_MEDIUM_ITALIC== null)
            EFFRA_MEDIUM_ITALIC = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium Italic.ttf");
        if(EFFRA_BOLD== null)
            EFFRA_BOLD = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold.ttf");
        if(EFFRA_BOLD_ITALIC== null)
            EFFRA_BOLD_ITALIC = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold Italic.ttf");
    }

    /**
     * commit writes synchronously on the calling thread, so each setter blocks until the value is
     * stored; before prefsEditor is assigned the value is dropped.
     */
    public static void setPref(String key, boolean value) {
            if (prefsEditor == null)  return;
            prefsEditor.putBoolean(key, value).commit();
    }

    /**
     * Falls back to defaultValue when prefs is not yet assigned, so early callers get the default
     * rather than an exception.
     */
    public static boolean getPref(String key, boolean defaultValue) {
            if (prefs != null )
                return prefs.getBoolean(key, defaultValue);
            return defaultValue;
     }

    public static void setPref(String key, String value) {
            if (prefsEditor == null)  return;
            prefsEditor.putString(key, value).commit();
    }

    public static String getPref(String key, String defaultValue) {
        if (prefs != null )
            return prefs.getString(key, defaultValue);
        return defaultValue;
    }

    public static void setPref(String key, long value) {
            if (prefsEditor == null)  return;
            prefsEditor.putLong(key, value).commit();
    }

    public static long getPref(String key, long defaultValue) {
        if (prefs != null )
            return prefs.getLong(key, defaultValue);
        return defaultValue;
    }

    public static void setPref(String key, float value) {
        if (prefsEditor == null)  return;
        prefsEditor.putFloat(key, value).commit();
    }

    public static float getPref(String key, float defaultValue) {
        if (prefs != null )
            return prefs.getFloat(key, defaultValue);
        return defaultValue;
    }

    public static void removePref(String key) {
            if (prefsEditor == null)  return;
            prefsEditor.remove(key).commit();
    }

    static void trackPiwikScreen(String screenIdentifier) {
        data.currentUser();

        // A null tracker means it could not be built, and the screen view is then skipped.
        Tracker piwikTracker = getTracker();

        if (piwikTracker == null)
            return;

        // The helper carries the platform, device-settings, package and user dimensions described
        // in trackHelper.
        TrackHelper trackHelper = trackHelper();
        trackHelper.screen(screenIdentifier).with(piwikTracker);
    }

    /**
     * Touch exploration is the accessibility flag read here; with no context the answer is false.
     */
    public static boolean isTalkbackEnabled() {
        if (appContext == null)
            return false;

        AccessibilityManager am = (AccessibilityManager) appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean isTalkBackEnabled = am.isTouchExplorationEnabled();
        return isTalkBackEnabled;
    }

    /**
     * Builds a sorted, comma-separated summary of device features. For example, with location
     * allowed and monitoring on, a user with a pin but no fingerprint, no location permission, and
     * scaledDensity 3.3 over density 3.0, the result is "font_size_1.10, geofencing, pin".
     */
    public static String getDeviceSettings(){
        List<String> deviceSettings = new ArrayList<>();

        // Geofencing is reported only when both stored flags are true; each defaults to false if
        // unset.
        boolean geofencing_setting = (getPref(PREF_LOCATION_ALLOWED, false) && getPref(PREF_MONITORING_LOCATION_ENABLED, false));
        if (geofencing_setting) deviceSettings.add("geofencing");

        if ( currentUser != null && currentUser.pin != null  ) {
            deviceSettings.add("pin");
            if (currentUser.getFingerprintSI()) deviceSettings.add("fingerprint");
        }

        if (LocationHandler.locationPermissionGranted(appContext))
            deviceSettings.add("location");

        if (isRootedDevice)
            deviceSettings.add("root");

        boolean is_talkBack_enabled = isTalkbackEnabled();

        if (is_talkBack_enabled)
            deviceSettings.add("voice_assistant");

        // If density is still 0 here, the division gives NaN or Infinity, and that text ends up in
        // the label.
        float font_multiplayer = scaledDensity / density;
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        deviceSettings.add("font_size_" + String.format(Locale.US, "%.2f",font_multiplayer));
        // Sorting makes the string independent of the order in which checks ran. Removing the
        // brackets from List.toString leaves the ", " separators.
        Collections.sort(deviceSettings);
        return deviceSettings.toString().replace("[","").replace("]","");
    }

    /**
     * Returns null when the tracker cannot be built; otherwise returns whatever user id the
     * tracker currently holds.
     */
    public static String getPiwikID() {
        Tracker piwikTracker = getTracker();

        if (piwikTracker == null)
            return null;

        String userID = piwikTracker.getUserId();
        return userID;

    }

    static void trackPiwikEvent(String name, String category, String action) {
        data.currentUser();

        Tracker piwikTracker = getTracker();

        if (piwikTracker == null)
            return;

        TrackHelper trackHelper = trackHelper();

        // Matomo's event takes a category and an action, so the name argument is sent as the event
        // action and the action argument as the event name.
        trackHelper.event(category, name).
                name(action).with(piwikTracker);
    }

    /**
     * Dimensions are applied in a fixed order: ids 2, 3 and 4 first, then those set through
     * setTrackingDimension, then those from the current user's trackingData. Needs appContext for
     * the package name.
     */
    private static TrackHelper trackHelper() {
        TrackHelper trackHelper = TrackHelper.track();
        // Platform, device settings and app package dimensions are set on every call
        trackHelper.dimension(2, "android");
        trackHelper.dimension(3,getDeviceSettings());
        trackHelper.dimension(4,appContext.getPackageName());

        for (int id : trackingDimensions.keySet()) {
            trackHelper.dimension(id, trackingDimensions.get(id));
        }


        setTrackingDataDimensions(trackHelper);
        return trackHelper;
    }

    /**
     * trackingDimensions lives for the whole process and is added to every screen view and simple
     * event. actionTrackingDimensions is used only by trigger events and keeps values between
     * them.
     */
    private static final Map<Integer, String> trackingDimensions = new HashMap<>();
    private static final Map<Integer, String> actionTrackingDimensions = new HashMap<>();

    /**
     * Setting an id that already exists replaces its value; the map has no removal path.
     */
    public static void setTrackingDimension(int id, @NonNull String value) {
        trackingDimensions.put(id, value);
    }

    /**
     * trackingData must be a JSON object whose keys are dimension ids, e.g. {"7":"gold"} adds
     * dimension 7 with value "gold". Keys for which Misc.parseInt yields -1 are skipped. A parse
     * failure stops the loop, but dimensions already added stay on the helper.
     */
    private static void setTrackingDataDimensions(TrackHelper trackHelper) {
        if (currentUser != null && currentUser.trackingData != null) {
            try {
                JSONObject trackingJO = new JSONObject(currentUser.trackingData);
                Iterator<?> keys = trackingJO.keys();
                while( keys.hasNext() ){
                    // Get the dimension int ID
                    String key = (String)keys.next();
                    int dimensionID = Misc.parseInt(key);
                    Object valueObj = trackingJO.opt(key);
                    if (dimensionID == -1 || valueObj == null)
                        continue;

                    trackHelper.dimension(dimensionID, valueObj.toString());
                }
            } catch (Exception e) {
                // we don't do anything, if it doesn't work don't track the tracking data
            }
        }
    }

    /**
     * Sends any queued hits now instead of waiting for the tracker's own schedule; it does nothing
     * if no tracker can be built.
     */
    public static void dispatchPiwikEvents(){
        Tracker piwikTracker = getTracker();

        if (piwikTracker == null)
            return;

        piwikTracker.dispatch();
    }

    /**
     * Synchronized so concurrent first calls build only one Tracker. The result is cached in
     * piwikTracker. On failure null is returned and the cache stays empty, so the next call tries
     * again.
     */
    private synchronized static Tracker getTracker() {
        if (piwikTracker != null) return piwikTracker;

        try {
            // A base URL without a trailing slash gets one before "piwik/piwik.php" is added. A
            // null base URL throws here and is caught below as a malformed-URL error.
            String url = GardafenAPI.tasBaseUrl;
            if (!url.endsWith("/"))
                url = url+"/";

            url = url+ "piwik/piwik.php";

            // The site id comes from an integer resource, so a missing resource or a null
            // appContext also ends in the catch block.
            int siteId = appContext.getResources().getInteger(R.integer.piwik_site_id);

            Logger.TDLogI(ApiInstance.class, "setting piwik , url:"+url+" ,siteId: "+siteId);

            piwikTracker = new TrackerBuilder(url, siteId,"Android Tracker").build(Matomo.getInstance(appContext));
        } catch (Exception ex) {
            String errorDescription = String.valueOf(ex);
            Logger.TDLogE(ApiInstance.class,"Piwik url is malformed: "+errorDescription);
            return null;
        }
        return piwikTracker;
    }

    /**
     * Public and mutable, so code that assigns it directly bypasses the construction in
     * getTracker.
     */
    public static Tracker piwikTracker;

    /**
     * Creates an instance on first use; the constructor stores it in the static field.
     */
    public static ApiInstance getApiInstance() {
        if (apiInstance == null) {
            apiInstance = new ApiInstance();
        }
        return apiInstance;
    }

    public static void screenTrigger(@NonNull Screen screen, @NonNull ScreenTrigger trigger, @NonNull BaseViewController screenCtrl){
        // The screen's "screenTracking" data must be a JSON object; any other type means the
        // screen has no trigger tracking.
        Object screenTrackingO = Misc.screenDataObject( screen, "screenTracking");

        if (!(screenTrackingO instanceof JSONObject))
            return;

        JSONObject onScreenTriggerJ = (JSONObject) screenTrackingO;

        // The sub-object under the trigger's key may be absent; trackPiwikEvent then returns
        // without tracking.
        trackPiwikEvent(onScreenTriggerJ.optJSONObject(trigger.getKey()), "screenTrigger",trigger.toString(), screenCtrl.fields);
    }

    /**
     * Requires a JSON object under "actionTracking" in the action's data, then looks up the block
     * for this trigger's key.
     */
    public static void actionTrigger(@NonNull Action action, @NonNull ActionTrigger trigger, @NonNull BaseViewController screenCtrl){
        if (action.data == null)
            return;

        JSONObject onActionTriggerJ = action.data.optJSONObject("actionTracking");

        if (onActionTriggerJ == null)
            return;

        trackPiwikEvent(onActionTriggerJ.optJSONObject(trigger.getKey()), "actionTrigger",trigger.toString(), screenCtrl.fields);
    }

    /**
     * Sends one configured event. It uses a plain TrackHelper, so dimensions 2-4, app-set
     * dimensions and user trackingData are not added. Only actionTrackingDimensions are sent, and
     * they build up across calls. For example, one event sets dimension 5 to "A" without clearing,
     * and a later event reads dimension 6 from field "plan" as "basic"; the later event then sends
     * both 5 and 6.
     */
    private static void trackPiwikEvent(@Nullable JSONObject onActionTriggerJ, String message, String triggerName, @NonNull HashMap<String, View> fields) {
        if (onActionTriggerJ == null)
            return;

        JSONObject piwikEventJ = onActionTriggerJ.optJSONObject("piwikEvent");

        if (piwikEventJ == null)
            return;

        PiwikEvent piwikEvent = PiwikEvent.Factory.fromJson(piwikEventJ);

        Logger.TDLogI(ApiInstance.class, message+": "+triggerName+", event: "+piwikEvent);

        TrackHelper trackHelper = TrackHelper.track();

        // The event is parsed and logged before this check, so a missing tracker still leaves a
        // log line but sends nothing.
        Tracker piwikTracker = getTracker();
        if (piwikTracker == null)
            return;

        for (PiwikEvent.PiwikDimension piwikDimension : piwikEvent.getDimensions()){
            // A non-empty literal value takes priority over a field name. A field is read only
            // when its view implements FieldValueHandler and returns a non-null value.
            if (!piwikDimension.getValue().isEmpty()) {
                actionTrackingDimensions.put(piwikDimension.getId(),piwikDimension.getValue());
                Logger.TDLogI(ApiInstance.class, "piwik event. Setting event value dimension id: "+piwikDimension.getId()+", value: "+piwikDimension.getValue());
            } else if (!piwikDimension.getFieldName().isEmpty()){
                View field = fields.get(piwikDimension.getFieldName());
                if (field instanceof FieldValueHandler) {
                    FieldValueHandler valueFieldView = (FieldValueHandler) field;
                    Object fieldValue = valueFieldView.getFieldValue();
                    if (fieldValue != null){
                        actionTrackingDimensions.put(piwikDimension.getId(),fieldValue.toString());
                        Logger.TDLogI(ApiInstance.class, "piwik event. Setting event fieldValue dimension id: "+piwikDimension.getId()+", value: "+fieldValue.toString());
                    }
                }
            }
        }

        for (int id : actionTrackingDimensions.keySet()) {
            trackHelper.dimension(id, actionTrackingDimensions.get(id));
        }

        trackHelper.event(piwikEvent.getCategory(), piwikEvent.getAction())
                        .name(piwikEvent.getEvent())
                        .with(piwikTracker);

        // Clearing happens after sending, so the current event still carries every stored
        // dimension and the next one starts empty.
        if (piwikEvent.getClearDimensions())
            actionTrackingDimensions.clear();
    }

}
