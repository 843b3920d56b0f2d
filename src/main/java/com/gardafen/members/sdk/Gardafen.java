package com.gardafen.members.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.api.JWT;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.JWTRefreshReceiver;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.SDKConfig;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gardafen SDK singleton entry point.
 * <p>
 * Use the singleton object {@link #getInstance(Context)} to access the API methods
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class Gardafen {

    // A single instance per process, created lazily by getInstance.
    private static Gardafen instance;

    // Message sent with HTTP 500 to listeners whose task was cancelled while its request was in
    // flight.
    private static final String ERROR_TASK_CANCELLED = "task cancelled";

    /**
     * Intent extra key under which geofence event payloads are delivered.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String GARDAFEN_INTENT_GEOFENCE_PAYLOAD = "gardafen_intent_geofence_payload";

    /**
     * Alert Type used for event (error) callbacks or internal alert overriding
     */
    @SuppressWarnings("WeakerAccess")
    public enum TDAlert {
        /**
         * User has location services disabled.
         * @see #setAlertMessage(TDAlert, String, String, String, String, String)
         */
        TDAlertLocationServicesDisabled
    }

    /**
     * Registration Status
     * @see #getRegistrationStatus()
     * @see #loginWithToken(String, OnCompleteListener)
     */
    @SuppressWarnings("WeakerAccess")
    public enum TDRegistrationStatus {
        /**
         * Unknown Registration Status
         */
        TDRegistrationStatusUnknown,
        /**
         * Not registered.
         */
        TDRegistrationStatusNotRegistered,
        /**
         * Not valid.
         */
        TDRegistrationStatusNotValid,
        /**
         * Registered
         */
        TDRegistrationStatusRegistered
    }

    /**
     * Route types used for calling routes
     * @see #callRoute(TDRoute, OnCompleteListener)
     * @see #callRoute(TDRoute, String, OnCompleteListener)
     */
    @SuppressWarnings("WeakerAccess")
    public enum TDRoute {
        /**
         * Routed to Dashboard
         */
        TDRouteDashboard,
        /**
         * Routed to Request consult screen
         */
        TDRouteRequestConsult,
        /**
         * Routed to Message Center
         */
        TDRouteMessageCenter,
        /**
         * Routed to Medical Information
         */
        TDRouteMedicalInfo,
        /**
         * Routed to Consult List
         */
        TDRouteConsultList,

        /**
         * Routed to Account Settings
         */
        TDRouteAccountSettings,

        /**
         * Routed to Back Care
         */
        TDRouteBackCare,

        /**
         * Routed to Expert Medical Opinion
         */
        TDRouteExpertMedicalOpinion,

        /**
         * Routed to Find Best Doctor
         */
        TDRouteFindBestDoctor,

        /**
         * Routed to Symptom Checker
         */
        TDRouteSymptomChecker,

    }// end enum TDRoute


    /**
     * Registration status of the current member.
     */
    private TDRegistrationStatus regStatus = TDRegistrationStatus.TDRegistrationStatusUnknown;

    /**
     * Android {@link Context}
     */
    private Context context;

    /**
     * String representation of LogIn token.
     */
    private String loginTokenString;

    /**
     * Syncronized Singleton Pattern
     * <p>
     *
     * @param context The {@link Context} used by methods in the SDK.  A copy is stored in instance.
     * @return The singleton instance of this class
     */
    public static synchronized Gardafen getInstance(Context context) {
        // Synchronized, so only the first caller creates the instance and runs init. Context
        // arguments passed on later calls are ignored.
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds a reference to an
            // Activity.
            instance = new Gardafen(context.getApplicationContext());
            // this is first time sdk get instantiated
            init(context.getApplicationContext());
        }
        return instance;
    }

    private Gardafen(Context context) {
        this.context = context;
    }// end constructor


    /**
     * Set the API key for testing NOT Production mode.
     * <p>
     *
     * @param key the API key
     * @param tasBaseUrl the TAS BASE URL Endpoint for development API
     *
     */
    @SuppressWarnings("unused")
    public void setTestApiKey(final String key, final String tasBaseUrl) {
        // resolve the given environment name to a base url
        if (tasBaseUrl != null && !tasBaseUrl.isEmpty()) {
            // Lowercases the name, then removes every character except a-z, 0-9, '-', '_' and '.'.
            // For example " Staging.EU! " becomes "staging.eu" and "QA 2" becomes "qa2".
            String optOutVarNormalized = tasBaseUrl.toLowerCase().replaceAll("[^a-z0-9\\-\\_.]", "");

            // If normalizing removed every character, the base url stays as it was, and only the
            // key below is applied.
            if (!optOutVarNormalized.isEmpty()) {
                // When SDKConfig accepts the normalized name, the raw argument is stored, not the
                // normalized one. Only the fallback branches below use the cleaned value.
                if (SDKConfig.INSTANCE.setUrl(optOutVarNormalized)) {
                    GardafenAPI.tasBaseUrl = tasBaseUrl;
                } else {
                    // Fallback order matters. The exact name "sales" is checked first, then any
                    // name containing a dot goes to the dotted host pattern, and everything else
                    // is joined into the host with a hyphen. For example "qa1" gives a host
                    // starting "mobile-api-qa1".
                    if (optOutVarNormalized.equals("sales")) {
                        GardafenAPI.tasBaseUrl = "https://mobile-sales.telehealth.example";
                    } else if(optOutVarNormalized.contains(".")) {
                        GardafenAPI.tasBaseUrl = "https://mobile-api." + optOutVarNormalized + ".telehealth-dev.example";
                    } else {
                        GardafenAPI.tasBaseUrl = "https://mobile-api-" + optOutVarNormalized + ".telehealth.example";
                    }
                }
            }
        }

        // set api key
        setTestApiKey(key);
    }


    /**
     * Sets the primary, secondary, tertiary, error and error text colors.
     * <p>
     *
     * @param primary the primary color
     * @param secondary the secondary color
     * @param tertiary the tertiary color
     * @param error the error color
     * @param errorText the error text color
     * <p>
     */
    @SuppressWarnings("unused")
    public void setColors(@ColorInt @Nullable Integer primary, @ColorInt @Nullable Integer secondary, @ColorInt @Nullable Integer tertiary, @ColorInt @Nullable Integer error, @ColorInt @Nullable Integer errorText) {
        // override primary color
        ApiInstance.primaryColor = primary;
        // override secondary color
        ApiInstance.secondaryColor = secondary;
        // override third color
        ApiInstance.tertiaryColor = tertiary;
        // override error color
        ApiInstance.errorColor = error;
        // override text error color
        ApiInstance.errorTextColor = errorText;
    }

    /**
     * Sets the primary, secondary, tertiary and error colors.
     * <p>
     *
     * @param primary the primary color
     * @param secondary the secondary color
     * @param tertiary the tertiary color
     * @param error the error color
     * <p>
     */
    @SuppressWarnings("unused")
    public void setColors(@ColorInt @Nullable Integer primary, @ColorInt @Nullable Integer secondary, @ColorInt @Nullable Integer tertiary, @ColorInt @Nullable Integer error) {
        // The four-argument overload leaves errorTextColor unchanged. The five-argument one
        // overwrites it, even with null.
        ApiInstance.primaryColor = primary;
        ApiInstance.secondaryColor = secondary;
        ApiInstance.tertiaryColor = tertiary;
        ApiInstance.errorColor = error;
    }


    /**
     * Set the API key for testing NOT Production mode.
     * <p>
     *
     * @param key the API key
     *
     */
    @SuppressWarnings("unused")
    public void setTestApiKey(String key) {
        // A null key leaves the previous key and API object in place.
        if (key == null) {
            // key required
            return;
        }

        // store key
        ApiInstance.apiKey = key;

        // setup GardafenAPI class
        if (context != null) {
            // Nothing here resets useProductionEndpoint. Once setApiKey has switched to
            // production, a later setTestApiKey keeps the production endpoint for the rest of the
            // process.
            ApiInstance.gardafenAPI = GardafenAPI.getInstance(context, key);
        }
    }

    /**
     * Set the API key for Production mode
     * <p>
     * NOTE: This Method call, "setApiKey", causes the SDK to run in production mode.
     * Calling setTestApiKey() causes the api to run in test mode
     *
     * @param key the API key
     * @param optOutVar the base url of the environment
     *
     */
    @SuppressWarnings("unused")
    public void setApiKey(final String key, final String optOutVar) {
        if (optOutVar != null && !optOutVar.isEmpty()) {
            String optOutVarNormalized = optOutVar.toLowerCase().replaceAll("[^a-z0-9\\-\\_.]", "");

            if (!optOutVarNormalized.isEmpty()) {
                // Unlike the test variant, the normalized value is stored directly as the base
                // url, with no name-to-host mapping. For example "Prod-East " is stored as
                // "prod-east".
                GardafenAPI.tasBaseUrl = optOutVarNormalized;
            }
        }

        // The base url is assigned before the key, so it is already in place when setApiKey(key)
        // obtains the API object.
        setApiKey(key);
    }

    /**
     * Set the API key for Production mode
     * <p>
     * NOTE: This Method call, "setApiKey", causes the SDK to run in production mode.
     * Calling setTestApiKey() causes the api to run in test mode
     *
     * @param key the API key
     *
     */
    public void setApiKey(String key) {
        // A null key returns before the production switch, so the endpoint mode does not change
        // either.
        if (key == null) {
            // key required
            return;
        }

        // store key
        ApiInstance.apiKey = key;

        // switch to production endpoint
        GardafenAPI.useProductionEndpoint = true;

        // setup GardafenAPI class
        if (context != null) {
            // The API object is rebuilt only when a context is held. Otherwise only the key and
            // endpoint flag change.
            ApiInstance.gardafenAPI = GardafenAPI.getInstance(context, key);
        }
    }

    /**
     * Enable Gardafen SDK Video Demo Mode.
     * <p>
     * Demo mode has no effect once the production endpoint is in use (see {@link #setApiKey(String)}).
     * <p>
     *
     * @param active true when video demo mode is active.
     */
    @SuppressWarnings("unused")
    public void setVideoDemoMode(boolean active) {
        // set demo mode enabled
        ApiInstance.sdkDemoModeEnabled = active;
    }

    /**
     * Determine whether video demo mode is currently active.
     * <p>
     *
     * @return <code>true</code> when video demo mode is active.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isVideoDemoModeActive() {
        // Demo mode needs both the demo flag and a non-production endpoint. The flag itself is
        // kept, so it takes no effect while production is in use.
        return !GardafenAPI.useProductionEndpoint && ApiInstance.sdkDemoModeEnabled;
    }

    /**
     * log user out
     * <p>
     *
     */
    @SuppressWarnings("unused")
    public void logout() {
        // Without an API object logout does nothing, and regStatus, token and user are left as
        // they were.
        if (ApiInstance.gardafenAPI == null) { return; }

        // set regStatus value
        this.regStatus = TDRegistrationStatus.TDRegistrationStatusUnknown;
        // reset loginTokenString
        this.loginTokenString = null;
        // reset currentUser
        ApiInstance.currentUser = null;
        // stop watching the member's geofences
        if (ApiInstance.activityHelper != null) ApiInstance.activityHelper.clearGeofences();
        // In-memory state is cleared first, then the stored credentials are deleted. Together
        // these make isLoggedIn false.
        ApiInstance.gardafenAPI.deleteExistingCredentials();
    }

    /** The first error of the last route reply (an expired login, for one), else code 0 with no message. */
    private static com.gardafen.members.sdk.api.Error replyError() {
        return ApiInstance.sdkUrlResponse.hasError() ? ApiInstance.sdkUrlResponse.responseErrors.get(0) : new com.gardafen.members.sdk.api.Error(0, "");
    }

    /**
     * Determine whether the user is logged in.
     * <p>
     *
     * @return <code>true</code> when logged in.
     */
    @SuppressWarnings("unused")
    public static boolean isLoggedIn() {
        // Logged in means the API object and current user both exist, and there is at least one of
        // a JWT, stored credentials or an OAuth access token. Any one alone is enough.
        return !(ApiInstance.gardafenAPI == null || ApiInstance.currentUser == null || (ApiInstance.gardafenAPI.jwt == null && ApiInstance.gardafenAPI.credentials == null && ApiInstance.gardafenAPI.accessToken == null));
    }

    /**
     * Make Call to screens endpoint
     * <p>
     *
     * @param urlPath the url path
     * @param taskName the name of the task
     * @param params  the parameters passed to the server request.
     * @param listener listener associated to the function call
     * @return a {@link TDTask} instance for task status listening.
     * <p>
     */
    private TDTask makeScreensCall(@NonNull final String urlPath,
                                   @NonNull final String taskName, @NonNull HashMap<String, Object> params, final OnCompleteListener listener) {
        // new task
       final TDTask task = new TDTask(taskName);

        // if a problems
        if (ApiInstance.gardafenAPI == null) {
            // stop execution and return
            Logger.TDLogE(this, "Error");
            // mark task as failed
            task.setError();
            // The task is already marked failed when it is returned, and the listener is not
            // called. Callers must check the task to see this early failure.
            return task;
        }

        // handle completion on main thread
        final Handler handler = new Handler();

        // fetch call task
        new Thread(() -> {
            // remove old call data
            ApiInstance.data.screens.clear();
            // api call task name
            Thread.currentThread().setName("td__sdk_route_call_" + taskName);

            // make call
            Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, urlPath, params, false);

            // check for cancellation
            if (task.isCancelled()) {
                // Cancellation is checked only after the network call returns, so a cancelled task
                // has still made its request. The listener gets HTTP 500 with "task cancelled",
                // and the task state is not changed here.
                if (listener == null) {
                } else {
                    handler.post(() -> listener.onFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ERROR_TASK_CANCELLED));
                }

                return;
            }

            // valid result check status
            if (result.first) {
                // valid, store response
                ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject)result.second);

                // check for any screens
                if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                    // A successful response with no screens counts as failure, reported with the
                    // reply's first error (else code 0 with an empty message), and no activity is started.
                    com.gardafen.members.sdk.api.Error error = replyError();
                    task.setError(error.code, error.errorString);
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(error.code, error.errorString));
                    }

                    return;
                }

                // handle completion on main thread
                if (listener == null) {
                } else {
                    // onSuccess is posted before task.complete() and before MainActivity is
                    // started, so the listener may run before or after the activity launch.
                    handler.post(listener::onSuccess);
                }

                // sign task task complete
                task.complete();

                // launch MainActivity
                Intent main = new Intent(context, MainActivity.class);
                // context is the application context, not an Activity, and starting an activity
                // from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // launch activity
                context.startActivity(main);

                // check for custom animation
                if (context instanceof Activity) {
                    // use fade in transition
                    ((Activity)(context)).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                }

            } else {
                com.gardafen.members.sdk.api.Error errorData = (com.gardafen.members.sdk.api.Error)result.second;

                task.setError(errorData.code, errorData.errorString);

                // pass error to caller
                if (listener == null) {
                } else {
                    handler.post(() -> listener.onFailure(errorData.code, errorData.errorString));
                }
            }
        }).start();

        // Returns at once. The request, callbacks and activity launch all happen later on the
        // worker thread.
        return task;
    }

    /**
     * Route Call Task function, this function make the call async to fetch the appropriate
     * post registration path.
     * <p>
     *
     * @param listener to notify events to the client
     * @param taskName name of the task
     * @param route the route
     * <p>
     * @return TDTask Task object for subscription
     * <p>
     */
    private TDTask runSdkRoute(final OnCompleteListener listener, @NonNull final String taskName, @NonNull final TDRoute route) {
        // Post registration path given trigger route
        String pathString = registrationPath(route);

        // Missing member id is only logged, and the request is still sent without it.
        HashMap<String, Object> params = new HashMap<>();
        if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
            Logger.TDLogE(this, "error setting 'logged_in_member_id'");
        } else {
            params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
        }
        // The task name becomes part of the worker thread name, which helps tell concurrent route
        // calls apart.
        return makeScreensCall(pathString, taskName, params, listener);
    }

    /**
     * Override system theme and force a particular theme
     * <p>
     *
     * @param theme the name of the theme 'light' or 'dark'
     * <p>
     */
    @SuppressWarnings("unused")
    public void setTheme(String theme) {
        // Null or empty themes are ignored, and the previous theme stays in effect.
        if (theme != null && !theme.isEmpty()) {
            // store theme
            ApiInstance.theme = theme;
        }
    }

    /**
     * Determine whether a login token is needed to complete the registration step
     * <p>
     *
     * @return <code>true</code> if registration is needed.
     */
    private boolean needsRegistration() {
        // Only NotRegistered needs a token registration. NotValid and Unknown do not trigger one.
        return this.regStatus == TDRegistrationStatus.TDRegistrationStatusNotRegistered;
    }


    /**
     * Get the current registration status
     * <p>
     * <p>
     *     The Registration Status can be one of the following:
     *     <code><ul>
     *      <li>TDRegistrationStatusUnknown</li>
     *      <li>TDRegistrationStatusNotRegistered</li>
     *      <li>TDRegistrationStatusRegistered</li>
     *      <li>TDRegistrationStatusNotValid</li>
     *    </ul></code>
     * </p>
     * @return Current registration status
     */
    @SuppressWarnings("unused")
    public TDRegistrationStatus getRegistrationStatus() {
        return this.regStatus;
    }

    /**
     * Custom header view options
     * <p/>
     * Header view should consist of a back button (to send close event) with the subviews layed
     * out from the left/leading side. The Gardafen header is hidden.
     *
     * @param height Height of custom view
     * @param layoutId custom layout view to display instead of default Gardafen Members header
     */
    public void setCustomHeader(int height, @LayoutRes int layoutId) {
        // set header height
        ApiInstance.headerHeight = height;
        // set header view
        ApiInstance.headerResId = layoutId;

        // The two-argument overload always hides the built-in header.
        SDKHelper.hideGardafenHeader = true;
    }

    /**
     * Custom header view options
     * <p/>
     * Header view should consist of a back button (to send close event) with the subviews layed
     * out from the left/leading side
     * <p/>
     *
     * @param height            Height of custom view
     * @param layoutId          custom layout view to display instead of default Gardafen Members header.
     * @param hideGardafenHeader {@code true} to hide the Gardafen Members header.
     */
    @SuppressWarnings("unused")
    public void setCustomHeader(int height, @LayoutRes int layoutId, boolean hideGardafenHeader) {
        // set header height
        ApiInstance.headerHeight = height;
        // set header view
        ApiInstance.headerResId = layoutId;

        SDKHelper.hideGardafenHeader = hideGardafenHeader;
    }

    /**
     * Progress status listener function
     * @param listener Responds to Gardafen progress status.
     */
    public void setProgressStatusListener(ProgressStatusListener listener) {
        SDKHelper.progressStatusListener = listener;
    }

    /**
     * Typefaces override
     * <p>
     * The typefaces argument must contain at least 8 fonts, otherwise it is ignored. A
     * <code>null</code> entry keeps the respective default Effra type.
     * <p>
     *
     * @param typefaces Array with the order [ light, light_italic, regular, regular_italic, medium,
     *                  medium_italic, bold, bold_italic ]
     */
    public void setTypefaces(Typeface[] typefaces) {
        // A null array or one with fewer than 8 entries changes nothing at all, not even
        // partially. Entries past index 7 are ignored.
        if (typefaces == null) {
            return;
        }

        if (typefaces.length < 8) {
            return;
        }

        // light font
        if (typefaces[0] != null) {
            // Each index maps to one style in the javadoc order. A null entry keeps the current
            // typeface for that slot.
            ApiInstance.EFFRA_LIGHT = typefaces[0];
        }
        // light italic font
        if (typefaces[1] != null) {
            ApiInstance.EFFRA_LIGHT_ITALIC = typefaces[1];
        }
        // regular font
        if (typefaces[2] != null) {
            ApiInstance.EFFRA_REGULAR = typefaces[2];
        }
        // regular italic font
        if (typefaces[3] != null) {
            ApiInstance.EFFRA_REGULAR_ITALIC = typefaces[3];
        }
        // medium font
        if (typefaces[4] != null) {
            ApiInstance.EFFRA_MEDIUM = typefaces[4];
        }
        // medium italic font
        if (typefaces[5] != null) {
            ApiInstance.EFFRA_MEDIUM_ITALIC = typefaces[5];
        }
        // bold font
        if (typefaces[6] != null) {
            ApiInstance.EFFRA_BOLD = typefaces[6];
        }
        // bold italic font
        if (typefaces[7] != null) {
            ApiInstance.EFFRA_BOLD_ITALIC = typefaces[7];
        }
    }

    /**
     * Geofence event listener to fire events to the client from SDK.
     * <p>
     *
     * @param listener Responds to geofence events.
     */
    @SuppressWarnings("unused")
    public void setOnGeofenceEventListener(OnGeofenceEventListener listener) {
        SDKHelper.geofenceEventListener = listener;
    }

    /**
     * On Error event listener to fire events to the client from SDK.
     * <p>
     *
     * @param listener Responds to error events.
     * <p>
     */
    @SuppressWarnings("unused")
    public void setOnErrorEventListener(ErrorEventListener listener) {
        SDKHelper.errorEventListener = listener;
    }

    /**
     * Registers a listener for all tracking events happening within the SDK
     * <p>
     *
     * @param listener {@link TrackingEventListener} to handle tracking events.
     * <p>
     */
    @SuppressWarnings("unused")
    public void setOnTrackingEventListener(TrackingEventListener listener) {
        SDKHelper.trackingEventListener = listener;
    }

    /**
     * @return a string representing the Brand name
     */
    @SuppressWarnings("WeakerAccess")
    public static String getDisplayBrand() {
        // get display brand
        return SDKHelper.displayBrand;
    }

    // get display phone
    @SuppressWarnings("unused")
    public static String getDisplayPhone() {
        // get display phone
        return SDKHelper.displayPhone;
    }

    // get display email
    @SuppressWarnings("unused")
    public static String getDisplayEmail() {
        // get display email
        return SDKHelper.displayEmail;
    }

    /**
     * @return {@link TrackingEventListener} Responds to GardafenSDK tracking events
     */
    @SuppressWarnings("WeakerAccess")
    public static TrackingEventListener getTrackingEventListener() {
        return SDKHelper.trackingEventListener;
    }

    /**
     * Get the geofence event listener
     * @return {@link OnGeofenceEventListener} Responds to geofencing events
     */
    @SuppressWarnings("WeakerAccess")
    public static OnGeofenceEventListener getGeofenceEventListener() {
        // get geofence event listener
        return SDKHelper.geofenceEventListener;
    }

    /**
     * Get the error event listener
     * @return {@link ErrorEventListener} Responds to error events
     */
    @SuppressWarnings("WeakerAccess")
    public static ErrorEventListener getErrorEventListener() {
        // get error event listener
        return SDKHelper.errorEventListener;
    }

    /**
     * Whether the Gardafen Members header is hidden
     * @return <code>true</code> when the Gardafen Members header is hidden.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean hideGardafenHeader() {
        return SDKHelper.hideGardafenHeader;
    }

    /**
     * Listener for progress status changes.
     * @return {@link ProgressStatusListener}
     */
    @SuppressWarnings("WeakerAccess")
    public static ProgressStatusListener getProgressStatusListener() {
        return SDKHelper.progressStatusListener;
    }

    // SDK HELPER
    private static class SDKHelper {

        // display brand name
        private static String displayBrand;
        // display phone number
        private static String displayPhone;
        // display email
        private static String displayEmail;
        // whether to hide Gardafen header
        private static boolean hideGardafenHeader;
        // OnTrackingEvent event listener
        private static TrackingEventListener trackingEventListener;
        // OnGeofenceEvent event listener
        private static OnGeofenceEventListener geofenceEventListener;
        // OnErrorEvent event listener
        private static ErrorEventListener errorEventListener;
        // Progress status listener
        private static ProgressStatusListener progressStatusListener;
    }

    /**
     * OnCompleteListener interface
     */
    public interface OnCompleteListener {
        /**
         * Results are posted through a Handler created on the thread that called the SDK method,
         * so callbacks run on that thread's Looper. Early precondition exits return a failed task
         * without calling the listener.
         */
        void onSuccess();
        void onFailure(int code, String errorMessage);
    }
    /**
     * OnCompleteWithJSONObjectListener interface
     */
    public interface OnCompleteWithJSONObjectListener {
        void onSuccess(@NonNull JSONObject jsonObject);
        void onFailure(int code, String errorMessage);
    }
    /**
     * OnCompleteWithJSONArrayListener interface
     */
    public interface OnCompleteWithJSONArrayListener {
        /**
         * Used by getConsults and getMessages, which succeed only when the server returns a JSON
         * array.
         */
        void onSuccess(@NonNull JSONArray jsonArray);
        void onFailure(int code, String errorMessage);
    }
     /**
     * OnCompleteWithResultListener interface
     */
    public interface OnCompleteWithResultListener {
        void onSuccess(boolean result);
        void onFailure(int code, String errorMessage);
    }

    /**
     * OnTrackingEvent event listener interface
     */
    public interface TrackingEventListener {
        void onTrackingEvent(HashMap<String, String> data);
    }

    /**
     * OnGeofenceEvent geofence listener interface
     */
    @SuppressWarnings("unused")
    public interface OnGeofenceEventListener {
        void onEvent(HashMap geofenceData);
    }

    /**
     * On error event (client notification from the SDK) listener interface
     */
    public interface ErrorEventListener {
        void onError(String errorTitle, boolean showErrorMessage);
    }

    /**
     * Progress Status Listener
     */
    public interface ProgressStatusListener {
        void onChange(View v, float[] percentArray);
    }

    /**
     * Init
     * <p>
     *
     * @param context the Android {@link Context}
     */
    private static void init(Context context) {
        // store context
        Context context_ = context.getApplicationContext();

        // check null
        if (context_ == null) { return; }
        // init our data
        if (ApiInstance.data == null) {
            // Data is created only once and then reused. Each screen call clears its screens list
            // before sending a new request.
            ApiInstance.data = new Data();
        }
        // set application context
        ApiInstance.appContext = context_;

        // init runs only on the first getInstance call. Typefaces passed to setTypefaces
        // afterwards replace whatever was set here.
        ApiInstance.populateTypefaces();

        // set environment
        ApiInstance.isProduction = context_.getResources().getBoolean(R.bool.isProduction);

        // DataManager is fetched here once, at first instantiation.
        ApiInstance.dataManager = DataManager.getInstance();
    }

    /**
     * Refreshes the JDT in the background.
     * <p>
     *
     */
    public void tokenRefresh() {
        // Runs on a new background thread. Success schedules the next refresh. Any failure clears
        // the JWT and schedules nothing, which ends the refresh chain until another login.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // make a request
                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "authentication/token_refresh", null, false);

                // is the response valid?
                if (response.first) {
                    // yes, response valid
                    try {
                        JSONObject json = (JSONObject) response.second;

                        // Extract the JDT
                        JSONObject authentication = json.getJSONObject("authentication");

                        // parse JDT
                        ApiInstance.gardafenAPI.jwt = new JWT(authentication);

                        // check if it's member, in case it is, set the memberId
                        if (ApiInstance.gardafenAPI.jwt.domain.equals("Member")) {
                            ApiInstance.currentUser = new User();
                            ApiInstance.currentUser.setMemberID(ApiInstance.gardafenAPI.jwt.domainId);
                        }

                        Logger.TDLogI(this, "successfully refreshed JDT");

                        // Re-arming here keeps refreshes going about every 20 minutes for as long
                        // as each refresh succeeds.
                        setJDTRefreshTimer();

                    } catch (Exception ex) {
                        // A parse failure drops the JWT. isLoggedIn can then still be true through
                        // stored credentials.
                        ApiInstance.gardafenAPI.jwt = null;
                        Logger.TDLogE(this, "tokenRefresh: Error: " + ex.getMessage());
                    }
                } else {
                    // no, response not valid
                    ApiInstance.gardafenAPI.jwt = null;
                    Logger.TDLogE(this, "tokenRefresh: Error: " + response.second);
                }
            }
        }).start();
    }

    /**
     * Exit Gardafen Members
     * <p>
     * Exits Gardafen Members.
     */
    public void exit() {
        final Activity activity = MainActivity.mainActivity;

        // No-op when MainActivity is not showing or is already finishing.
        if (activity == null || activity.isFinishing()) {
            // sanity check
            return;
        }

        // close activity
        MainActivity.mainActivity.finish();

        // use fade in transition
        MainActivity.mainActivity.overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
    }

    /**
     * Set the Back pressed function to go back in the navigation view within the Gardafen MainActivity
     */
    @SuppressWarnings("unused")
    public void onBackPressed() {
        // get main activity instance
        MainActivity activity = MainActivity.mainActivity;
        // bail if NULL
        if (activity == null) { return; }

        // Forwards to MainActivity's own back handling. It does nothing while no MainActivity
        // instance is registered.
        activity.onBackPressed();
    }

    /**
     * Get the version name of the SDK build
     * @return the version number of the SDK build
     */
    @SuppressWarnings("WeakerAccess")
    public String getVersion() {
        // Returns "" when no context is held.
        if (this.context == null) {
            return "";
        }

        return this.context.getString(R.string.SDK_VERSION);
    }

    /**
     * Alert Overrides
     *
     * @param aType alert type
     * @param superTitle alert title super
     * @param title alert  title
     * @param message alert message
     * @param actionTitle alert  action title
     * @param cancelTitle alert action cancel title
     *
     */
    @SuppressWarnings({"EmptyMethod", "unused"})
    private void setAlertMessage(TDAlert aType, String superTitle, String title, String message, String actionTitle, String cancelTitle) {
        //placeholder
    }


    public void loginWithToken(String token, final OnCompleteListener listener) {
        // store login token
        loginTokenString = token;

        // With no context or no API object the method returns silently and the listener is never
        // called. The Handler below binds to the calling thread's Looper, so this must be called
        // from a thread that has one, usually the main thread.
        if (context == null || ApiInstance.gardafenAPI == null) {
            return;
        }

        // handle completion on main thread
        final Handler handler = new Handler();

        final HashMap<String, Object> params = new HashMap<>();

        params.put("sso_token", loginTokenString);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // make request
                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "authentication/token_login", params, false);
                // valid response, load data
                if (response.first) {
                    // valid, continue
                    try {
                        // setReg status
                        JSONObject json = (JSONObject) response.second;

                        // Registration status is taken from the response before the error check
                        // below, so a rejected login still updates regStatus.
                        setRegistrationStatus(json);

                        // handleResponse reports "no error" as -1 in first. Any other value is
                        // passed to the listener as the failure code.
                        Pair<Integer, String> result = GardafenAPI.handleResponse(json);

                        if (result.first != -1){
                            if (listener != null) {
                                final Pair<Integer, String> finalResult = result;
                                handler.post(() -> listener.onFailure(finalResult.first, finalResult.second));
                            }
                            return;
                        }
                        // optString returns "" for a missing key. Empty values leave the previous
                        // display brand, phone and email in place instead of clearing them.
                        final String DISPLAY_BRAND = "display_brand";
                        String displayBrand = json.optString(DISPLAY_BRAND);
                        if(!displayBrand.isEmpty()) {
                            // The display brand, phone and email getters return null until a login
                            // response supplies non-empty values.
                            SDKHelper.displayBrand = displayBrand;
                        }
                        final String DISPLAY_PHONE = "display_contact_phone";
                        String displayPhone = json.optString(DISPLAY_PHONE);
                        if(!displayPhone.isEmpty()) {
                            SDKHelper.displayPhone = displayPhone;
                        }
                        final String DISPLAY_EMAIL = "display_email";
                        String displayEmail = json.optString(DISPLAY_EMAIL);
                        if(!displayEmail.isEmpty()) {
                            SDKHelper.displayEmail = displayEmail;
                        }


                        // A missing "authentication" object throws JSONException, which lands in
                        // the catch block and reports the login as failed.
                        JSONObject authentication = json.getJSONObject("authentication");

                        // parse credential into local
                        ApiInstance.gardafenAPI.saveCredential(authentication);

                        JSONObject userData = new JSONObject();

                        // optInt returns 0 when the key is missing or not numeric, and 0 is
                        // treated as absent, so a real id of 0 would also be left out.
                        int personId = authentication.optInt("person_id");
                        if (personId != 0) {
                            userData.put("person_id", personId);
                        }

                        int memberId = authentication.optInt("domain_id");
                        if (memberId != 0) {
                            userData.put("member_id", memberId);
                        }

                        // Member fields are merged into the same object after person_id and
                        // member_id, so they can share keys with those entries.
                        if(json.has("member")) {
                            JSON.addAll(json.getJSONObject("member"), userData);
                        }

                        // Records the login time, measured in wall-clock milliseconds.
                        ApiInstance.lastRequestTime = System.currentTimeMillis();

                        ApiInstance.currentUser = User.createUserWithData(userData);
                    } catch (Exception ex) {
                        // invalid login token
                        ApiInstance.gardafenAPI.jwt = null;
                        //reg status
                        setRegistrationStatus((JSONObject)response.second);
                        // handle completion on main thread
                        if (listener != null) {
                            // The failure text is chosen from the status set in the catch block.
                            // valid=false gives "Member not valid.", valid=true with
                            // registered=false gives "Member not registered.", and anything else
                            // gives an empty message. The code is always 0.
                            handler.post(() -> listener.onFailure(0, (regStatus==TDRegistrationStatus.TDRegistrationStatusNotValid)?"Member not valid.":((regStatus==TDRegistrationStatus.TDRegistrationStatusNotRegistered)?"Member not registered.":"")));
                        }

                        Logger.TDLogE(this, "loginWithToken: Error: " + ex.getMessage());
                        return;
                    }

                    //set TDRegistration status
                    regStatus = TDRegistrationStatus.TDRegistrationStatusRegistered;
                    //reset token
                    loginTokenString = null;

                    // inform caller
                    if (listener != null) {
                        // The success callback is posted before the refresh timer and geo campaign
                        // fetch start, so the listener can run before those have begun.
                        handler.post(listener::onSuccess);
                    }

                    // Starts the 20-minute refresh chain. Each successful tokenRefresh schedules
                    // the next one.
                    setJDTRefreshTimer();

                    // geo campaigns need location permission
                    if( LocationHandler.locationPermissionGranted(context )  ){

                        // activity handler
                        if (ApiInstance.activityHelper == null) {
                            ApiInstance.activityHelper = new ActivityHelper();
                        }

                        // A new downloader replaces any earlier one on every successful login. The
                        // ActivityHelper above is created only once.
                        ApiInstance.backgroundDownloader = new BackgroundDownloader(null);

                        ApiInstance.backgroundDownloader.retrieveGeoCampaigns();

                    }else{

                        Logger.TDLogE(this, "Cannot retrieve geoCampaigns - app does not have location permission");
                    }


                    Logger.TDLogI(this,"loginWithToken: Jdt token received");
                } else {
                    // On a failed request the JWT is dropped and the status reset to Unknown.
                    // Stored credentials are not deleted here.
                    ApiInstance.gardafenAPI.jwt = null;
                    //reg status unknown
                    regStatus = TDRegistrationStatus.TDRegistrationStatusUnknown;
                    // something wrong
                    Logger.TDLogE(this, "loginWithToken Error, response: " + response.second);
                    // handle error
                    final com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error)response.second;
                    // inform caller
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Sets the registration status based on server response
     * <p>
     *
     * @param json {@link JSONObject} server response
     */
    private void setRegistrationStatus(JSONObject json){
        // A missing key reads as false, so an empty response gives NotValid. valid+registered maps
        // to Unknown here. Only loginWithToken's success path turns that into Registered.
        final String VALID_KEY = "valid";
        boolean valid = json.optBoolean(VALID_KEY);
        final String REGISTERED_KEY = "registered";
        boolean registered = json.optBoolean(REGISTERED_KEY);
        // "valid" is checked before "registered". An invalid member is NotValid whatever
        // "registered" says.
        if (!valid) {
            regStatus = TDRegistrationStatus.TDRegistrationStatusNotValid;
        } else {

            if( !registered){
                regStatus = TDRegistrationStatus.TDRegistrationStatusNotRegistered;
            } else {
                regStatus = TDRegistrationStatus.TDRegistrationStatusUnknown;
            }
        }

    }

    /**
     * Set JDT refresh timer
     * <p>
     * Sets an alarm that refreshes the JDT after 20 minutes.
     */
    public void setJDTRefreshTimer() {

        if (context == null) {
            return;
        }

        Logger.TDLogI(this, "setting JDT refresh timer");

        Intent intent = new Intent(context, JWTRefreshReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT always resolves to the same PendingIntent.
        // Setting an alarm with it replaces any earlier pending one, so at most one refresh alarm
        // is outstanding however often this is called.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Delay is 1000 * 60 * 20 = 1,200,000 ms, which is 20 minutes measured from now.
        // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device when it fires.
        // set() lets the platform deliver the alarm somewhat late on modern API levels, so the
        // refresh may run after the 20 minutes.
        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 60 * 20, alarmIntent);
    }


    /**
     * Registers given pushMessagingToken with the push service
     * <p>
     *
     * @param pushMessagingToken push messaging token acquired from push messaging service
     * @param listener listener to be notified of the result
     */
    private void registerPushMessagingToken(String pushMessagingToken, final OnCompleteListener listener) {
        // Returns silently with only a log entry, and the listener is not called.
        if (context == null || ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            return;
        }

        // handle completion on main thread
        final Handler handler = new Handler();

        new Thread(() -> {

            HashMap<String, Object> params = new HashMap<>();

            params.put("FirebaseToken", pushMessagingToken);
            // The token is sent as given. A null token is not rejected before the request.
            Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/push/register", params, false);
            if (response.first) {
                //success

                if (listener != null) {

                    handler.post(listener::onSuccess);
                }

            } else {

                if (listener != null) {

                    // The error is read only when there is a listener to receive it.
                    final com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error)response.second;

                    handler.post(() -> listener.onFailure(error.code, error.errorString));
                }
            }
        }, "td__sdk_register_push_messaging_token").start();
    }


    /**
     * Fetches the appropriate post registration path given routeTrigger.
     * <p>
     *
     * @param routeTrigger  the route to trigger
     * @return URL string path or an empty string if there is none
     */
    private String registrationPath(TDRoute routeTrigger) {

        // A null route yields "" instead of throwing.
        if (routeTrigger == null) {
            return "";
        }
        String pathString = "";

        // A route with no case here leaves pathString as "", which is what callers receive for it.
        switch (routeTrigger) {
            case TDRouteDashboard:
                pathString = "/screens/dashboard";
                break;
            case TDRouteRequestConsult:
                pathString = "/screens/request_consult/start";
                break;
            case TDRouteMedicalInfo:
                pathString = "/screens/medical_info";
                break;
            case TDRouteMessageCenter:
                pathString = "/screens/message_center";
                break;
            case TDRouteConsultList:
                pathString = "/screens/sdk/appointment_list";
                break;
            case TDRouteAccountSettings:
                pathString = "/screens/account_settings";
                break;
            case TDRouteBackCare:
                pathString = "/screens/sdk/back_care";
                break;
            case TDRouteExpertMedicalOpinion:
                pathString = "/screens/sdk/expert_medical_opinion";
                break;
            case TDRouteFindBestDoctor:
                pathString = "/screens/sdk/find_best_doctor";
                break;
            case TDRouteSymptomChecker:
                pathString = "/screens/sdk/symptom_checker";
                break;
        }
        return pathString;
    }

    /**
     * Start Video Call
     * <p>
     *
     * @param token  the token
     * @param listener  listener
     * @return {@link TDTask} to track status and allow cancelling
     * @see #startVideo(int, String, OnCompleteListener) 
     */
    @SuppressWarnings("unused")
    public TDTask startVideo(String token, OnCompleteListener listener) {
        // -1 is the "no consult id" sentinel used by every startVideo overload.
        return startVideo(-1, token, listener);
    }

    /**
     * Start Video Call via polling
     * <p>
     *
     * @param listener  the listener
     * @return {@link TDTask} to track status and allow cancelling
     * @see #startVideo(int, String, OnCompleteListener)
     */
    @SuppressWarnings("unused")
    public TDTask startVideo(OnCompleteListener listener) {
        return startVideo(-1, null, listener);
    }

    /**
     * Start Video Call with specific consultId via polling
     * <p>
     *
     * @param consultId  the consult id used when polling
     * @param listener  the listener
     * @return {@link TDTask} to track status and allow cancelling
     * @see #startVideo(int, String, OnCompleteListener)
     */
    public TDTask startVideo(final int consultId, final OnCompleteListener listener) {
        return startVideo(consultId, null, listener);
    }

    /**
     * Start Video Call with specific consultId via polling
     * <p>
     *
     * @param consultId  the consultId
     * @param one_click_token  the String token provided to start consult
     * @param listener  the listener
     * @return {@link TDTask} to track status and allow cancelling
     */
    public TDTask startVideo(final int consultId, String one_click_token, final OnCompleteListener listener) {
        // new task
        final TDTask task = new TDTask("startVideo");

        if (context == null || ApiInstance.gardafenAPI == null) {
            // stop execution and return
            Logger.TDLogE(this, "Error");
            // mark task as failed
            task.setError();
            return task;
        }

        // handle completion on main thread
        final Handler handler = new Handler();

        // if consultId is not default store it as the polling consult id
        if (consultId != -1) {
            // -1 means no consult id. In that case the previously stored polling consult id is
            // kept unchanged rather than cleared.
            ApiInstance.pollingConsultId = consultId;
        }

        // fetch call task
        new Thread(new Runnable() {
            @Override
            public void run() {
                // remove old call data
                ApiInstance.data.screens.clear();
                // api call task name
                Thread.currentThread().setName("td__sdk_start_call");

                // check for polling value and demo mode
                HashMap<String, Object> params = new HashMap<>();

                // if token provided, add it to params as 'one_click_token'
                if (one_click_token != null) {
                    // A null token is left out entirely, not sent as null.
                    params.put("one_click_token", one_click_token);
                }

                // setup consult id or demo mode
                if (Gardafen.this.isVideoDemoModeActive()) {
                    // demo consult id
                    params.put("consult_id", "-2");

                    // user_nm is sent only in demo mode, and only when a username is known.
                    if (ApiInstance.currentUser != null && ApiInstance.currentUser.getUsername() != null) {
                        params.put("user_nm", ApiInstance.currentUser.getUsername());
                    }

                } else if (consultId != -1) {
                    // use polling consult id
                    params.put("consult_id", consultId + "");
                }

                // If there is no member id, only an error is logged and the request is still sent
                // without logged_in_member_id.
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                // make call
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/video_room", params, false);

                // check for cancellation
                if (task.isCancelled()) {
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ERROR_TASK_CANCELLED));
                    }

                    return;
                }

                // valid result check status
                if (result.first) {
                    // valid, store response
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject)result.second);

                    // check for any screens
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        com.gardafen.members.sdk.api.Error error = replyError();
                        task.setError(error.code, error.errorString);
                        if (listener == null) {
                        } else {
                            handler.post((Runnable) () -> listener.onFailure(error.code, error.errorString));
                        }

                        return;
                    } else {
                        // handle completion on main thread
                        if (listener == null) {
                        } else {
                            handler.post((Runnable) listener::onSuccess);
                        }
                    }

                    // sign task task complete
                    task.complete();

                    // launch MainActivity
                    Intent main = new Intent(context, MainActivity.class);
                    // launch MainActivity as a standalone activity
                    main.putExtra("sdk_intent_standalone_activity", true);
                    // Only the video screen is launched with this extra. The other screen calls
                    // start MainActivity without it.
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // launch activity
                    context.startActivity(main);

                    // check for custom animation
                    if (context instanceof Activity) {
                        // use fade in transition
                        ((Activity) (context)).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error errorData = (com.gardafen.members.sdk.api.Error)result.second;

                    task.setError(errorData.code, errorData.errorString);

                    // pass error to caller
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(errorData.code, errorData.errorString));
                    }
                }
            }
        }).start();

        return task;
    }

    /**
     * Fetch Consults
     * <p>
     *
     * @param listener  the listener
     * @return {@link TDTask} to track status and allow cancelling
     */
    public TDTask getConsults(final OnCompleteWithJSONArrayListener listener) {
        // new task
        final TDTask task = new TDTask("getConsults");

        // if a problems
        if (ApiInstance.gardafenAPI == null) {
            // stop execution and return
            Logger.TDLogE(this, "Error");
            // mark task as failed
            task.setError();
            return task;
        }

        // handle completion on main thread
        final Handler handler = new Handler();


        // fetch call task
        new Thread(new Runnable() {
            @Override
            public void run() {
                // api call task name
                Thread.currentThread().setName("td__sdk_start_call");


                // call params
                HashMap<String, Object> params = new HashMap<>();

                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                // make call
                Pair<Boolean, Object> result;

                // make call
                result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "/members_consultations", params, false);

                // check for cancellation
                if (task.isCancelled()) {
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ERROR_TASK_CANCELLED));
                    }

                    return;
                }

                // a JSON object response may carry an error
                if (result.first && result.second instanceof JSONObject) {

                    // A JSON object response is inspected for an embedded error. -1 means none.
                    Pair<Integer, String> errorData = GardafenAPI.handleResponse((JSONObject) result.second);

                    // Server error codes are forwarded to the listener, but task.setError() is
                    // called without the code.
                    if (errorData.first != -1) {
                        task.setError();

                        if (listener == null) {
                            return;
                        }
                        // pass error to caller
                        handler.post(() -> listener.onFailure(errorData.first, errorData.second));
                        return;
                    }
                }


                // Only a JSONArray counts as success. A JSONObject with no embedded error, or a
                // failed request, falls to the failure branch as HTTP 500 with an empty message.
                if (result.first && result.second instanceof JSONArray) {
                    task.complete();

                    if (listener == null) {
                        return;
                    }
                    // pass result to caller
                    handler.post(() -> listener.onSuccess((JSONArray)(result.second)));
                } else {
                    // mark task as failed
                    task.setError();

                    if (listener == null) {
                        return;
                    }
                    // pass error to caller
                    handler.post(() -> listener.onFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ""));
                }
            }
        }).start();

        return task;
    }

    /**
     * Request Consult Screen
     * <p>
     * This will present the screen to request a consult
     * <p>
     *
     * @param listener Event listener for call completion.
     * @return {@link TDTask} to track status and allow cancelling
     */
    @SuppressWarnings("unused")
    public TDTask requestConsult(final OnCompleteListener listener) {

        // The path is resolved before the precondition check. It is always non-empty, because the
        // route is fixed.
        final String pathString = registrationPath(TDRoute.TDRouteRequestConsult);

        // new task
        final TDTask task = new TDTask("requestConsult");

        // if a problems
        if (ApiInstance.gardafenAPI == null) {
            // stop execution and return
            Logger.TDLogE(this, "Error");
            // mark task as failed
            task.setError();
            return task;
        }

        // handle completion on main thread
        final Handler handler = new Handler();


        // fetch call task
        new Thread(new Runnable() {
            @Override
            public void run() {
                // remove old call data
                ApiInstance.data.screens.clear();
                // api call task name
                Thread.currentThread().setName("td__sdk_start_call");

                // call params
                HashMap<String, Object> params = new HashMap<>();

                // add logged in member id
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                // make call
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, pathString, params, false);

                // check for cancellation
                if (task.isCancelled()) {
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ERROR_TASK_CANCELLED));
                    }

                    return;
                }

                // valid result check status
                if (result.first) {
                    // valid, store response
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject)result.second);


                    // check for any screens
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        com.gardafen.members.sdk.api.Error error = replyError();
                        task.setError(error.code, error.errorString);
                        if (listener == null) {
                        } else {
                            handler.post(() -> listener.onFailure(error.code, error.errorString));
                        }

                        return;
                    }

                    // handle completion on main thread
                    if (listener == null) {
                    } else {
                        handler.post(listener::onSuccess);
                    }

                    // sign task task complete
                    task.complete();

                    // launch MainActivity
                    Intent main = new Intent(context, MainActivity.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // launch activity
                    context.startActivity(main);

                    // check for custom animation
                    if (context instanceof Activity) {
                        // use fade in transition
                        ((Activity) (context)).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error errorData = (com.gardafen.members.sdk.api.Error)result.second;

                    task.setError(errorData.code, errorData.errorString);

                    // pass error to caller
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(errorData.code, errorData.errorString));
                    }
                }
            }
        }).start();

        return task;
    }

    /**
     * Cancel Consult
     * <p>
     *     Cancels the consult with the given id.
     *     <p>
     *
     * @param consultID The consult id to cancel
     * @param listener Gives access to onSuccess and onFailure.
     * @return {@link TDTask} to track status and allow cancelling
     * <p>
     */
    public TDTask cancelConsult(String consultID, final OnCompleteListener listener) {
        // new task
        final TDTask task = new TDTask("cancelConsult");

        // if a problems
        if (ApiInstance.gardafenAPI == null) {
            // stop execution and return
            Logger.TDLogE(this, "Error");
            // mark task as failed
            task.setError();
            return task;
        }

        // handle completion on main thread
        final Handler handler = new Handler();


        // fetch call task
        new Thread(new Runnable() {
            @Override
            public void run() {
                // api call task name
                Thread.currentThread().setName("td__sdk_start_call");


                // consult id param
                HashMap<String, Object> params = new HashMap<>();

                // consultID is stored as given, with no null or empty check.
                params.put("consult_id", consultID);

                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }
                Pair<Boolean, Object> result;

                // make call
                result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "/cancel_consult", params, false);

                // check for cancellation
                if (task.isCancelled()) {
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ERROR_TASK_CANCELLED));
                    }

                    return;
                }

                // valid result check status
                if (result.first) {
                    task.complete();
                    if (listener == null) {
                    } else {
                        handler.post(listener::onSuccess);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error errorData = (com.gardafen.members.sdk.api.Error)result.second;
                    task.setError(errorData.code, errorData.errorString);
                    if (listener != null) {
                        handler.post(() -> listener.onFailure(errorData.code, errorData.errorString));
                    }
                }
            }
        }).start();

        return task;
    }

    /**
     * Reschedule Consult for member
     * Takes the consultID and opens the edit consult screen.
     * <p>
     *
     * @param consultID the consult id
     * @param listener  gives access to onSuccess and onFailure.
     * @return {@link TDTask} to track status and allow cancelling
     * <p>
     */
    public TDTask rescheduleConsult(String consultID, final OnCompleteListener listener) {
        // new task
        final TDTask task = new TDTask("rescheduleConsult");
        // if a problems
        if (ApiInstance.gardafenAPI == null) {
            // stop execution and return
            Logger.TDLogE(this, "Error");
            // mark task as failed
            task.setError();
            return task;
        }

        if (!isLoggedIn()) {
            task.setError(HttpURLConnection.HTTP_UNAUTHORIZED, "User not logged in.");
            if (listener != null) {
                listener.onFailure(HttpURLConnection.HTTP_UNAUTHORIZED, "User not logged in.");
            }
            return task;
        }

        // handle completion on main thread
        final Handler handler = new Handler();


        // fetch call task
        new Thread(new Runnable() {
            @Override
            public void run() {
                // remove old call data
                ApiInstance.data.screens.clear();
                // api call task name
                Thread.currentThread().setName("td__sdk_start_call");

                // consult id param
                HashMap<String, Object> params = new HashMap<>();

                // consultID is passed through unchanged. Its screen is fetched like the other
                // screen calls.
                params.put("consult_id", consultID);

                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                // make call
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/request_consult/edit", params, false);

                // check for cancellation
                if (task.isCancelled()) {
                    if (listener == null) {
                    } else {
                        handler.post((Runnable) () -> listener.onFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ERROR_TASK_CANCELLED));
                    }

                    return;
                }

                // valid result check status
                if (result.first) {
                    // valid, store response
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject)(result.second));

                    // check for any screens
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        com.gardafen.members.sdk.api.Error error = replyError();
                        task.setError(error.code, error.errorString);
                        if (listener == null) {
                        } else {
                            handler.post(() -> listener.onFailure(error.code, error.errorString));
                        }

                        return;
                    }

                    // handle completion on main thread
                    if (listener == null) {
                    } else {
                        handler.post(listener::onSuccess);
                    }

                    // sign task task complete
                    task.complete();

                    // launch MainActivity
                    Intent main = new Intent(context, MainActivity.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // launch activity
                    context.startActivity(main);

                    // check for custom animation
                    if (context instanceof Activity) {
                        // use fade in transition
                        ((Activity) (context)).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error errorData = (com.gardafen.members.sdk.api.Error)result.second;

                    task.setError(errorData.code, errorData.errorString);

                    // pass error to caller
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(errorData.code, errorData.errorString));
                    }
                }
            }
        }).start();

        return task;
    }

    /**
     * Fetch Message Center Messages
     * <p>
     *
     * @param listener  the listener
     * @return {@link TDTask} to track status and allow cancelling
     *
     * <p>
     */
    public TDTask getMessages(final OnCompleteWithJSONArrayListener listener) {
        // new task
        final TDTask task = new TDTask("getMessages");

        // if a problems
        if (ApiInstance.gardafenAPI == null) {
            // stop execution and return
            Logger.TDLogE(this, "Error");
            // mark task as failed
            task.setError();
            return task;
        }

        // handle completion on main thread
        final Handler handler = new Handler();


        // fetch call task
        new Thread(new Runnable() {
            @Override
            public void run() {
                // api call task name
                Thread.currentThread().setName("td__sdk_start_call");


                // call params
                HashMap<String, Object> params = new HashMap<>();

                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                // make call
                Pair<Boolean, Object> result;

                // make call
                result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "/members_messages", params, false);

                // check for cancellation
                if (task.isCancelled()) {
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ERROR_TASK_CANCELLED));
                    }

                    return;
                }

                // a JSON object response may carry an error
                if (result.first && result.second instanceof JSONObject) {

                    // Same rule as getConsults: an embedded error is forwarded, and a JSON object
                    // without one ends up in the failure branch below.
                    Pair<Integer, String> errorData = GardafenAPI.handleResponse((JSONObject) result.second);

                    if (errorData.first != -1){
                        task.setError();

                        if (listener == null) {
                            return;
                        }
                        // pass error to caller
                        handler.post(() -> listener.onFailure(errorData.first, errorData.second));
                        return;
                    }
                }


                // Only a JSONArray is passed to onSuccess. A failed request's own error details
                // are replaced by HTTP 500 with an empty message.
                if (result.first && result.second instanceof JSONArray) {
                    task.complete();

                    if (listener == null) {
                        return;
                    }
                    // pass result to caller
                    handler.post(() -> listener.onSuccess((JSONArray)(result.second)));
                } else {
                    // mark task as failed
                    task.setError();

                    if (listener == null) {
                        return;
                    }
                    // pass error to caller
                    handler.post(() -> listener.onFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ""));
                }
            }
        }).start();

        return task;
    }

    /**
     * Consult Details method
     * <p>
     * The consult details are shown as a modal screen.
     *
     * @param consultID the consult id
     * @param listener gives access to onSuccess and onFailure.
     * @return {@link TDTask} to track status and allow cancelling
     */
    public TDTask consultDetails(@NonNull final String consultID, final OnCompleteListener listener) {
        // configure call params
        HashMap<String, Object> params = new HashMap<>();

        // always add consult id
        params.put("consult_id", consultID);
        // is_modal is sent as a boolean, while consult_id is sent as the caller's string.
        params.put("is_modal",true);

        // route consult details
        return makeScreensCall("/screens/sdk/consult_details", "consultDetails", params, listener);
    }

    /**
     * Dashboard screen
     * <p>
     * This will present the main dashboard
     * <p>
     *
     * @param listener Event listener for call completion.
     * @return {@link TDTask} task for cancellation
     */
    @SuppressWarnings("unused")
    public TDTask dashboard(final OnCompleteListener listener) {
        // With null params only the fixed keys below are sent.
        return dashboard(null, listener);
    }

    /**
     * Dashboard screen
     * <p>
     * This will present the main dashboard
     * <p>
     *
     * @param params optional call parameters
     * @param listener Event listener for call completion.
     * @return {@link TDTask} task for cancellation
     */
    public TDTask dashboard(final HashMap<String, Object> params, final OnCompleteListener listener) {
        // new task
        final TDTask task = new TDTask("dashboard");
        // set route
        final TDRoute route = TDRoute.TDRouteDashboard;

        // if a problems
        if (ApiInstance.gardafenAPI == null) {
            // stop execution and return
            Logger.TDLogE(this, "Error");
            // mark task as failed
            task.setError();
            return task;
        }

        // if the user is not logged in and we have a token, try to register first
        if (!isLoggedIn() && needsRegistration() && loginTokenString != null) {
            return registrationWithToken(loginTokenString, route, listener);
        }

        // handle completion on main thread
        final Handler handler = new Handler();

        // fetch call task
        new Thread(new Runnable() {

            @Override
            public void run() {
                // remove old call data
                ApiInstance.data.screens.clear();
                // api call task name
                Thread.currentThread().setName("td__sdk_start_call");
                // call params
                HashMap<String, Object> map = new HashMap<>();
                // merge parameters
                if ( params != null) {
                    // Caller params go in first. The needs_registration, sso_token and
                    // logged_in_member_id keys set below override any caller entries with the same
                    // names.
                    map.putAll(params);
                }
                // add needs registration
                map.put("needs_registration", needsRegistration());
                // check for token
                if ( loginTokenString != null) {
                    // The stored token, if any, is sent on every dashboard call until a successful
                    // login clears it.
                    map.put("sso_token", loginTokenString);
                }
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    map.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }
                // make call
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST,registrationPath(route), map, false);

                // check for cancellation
                if (task.isCancelled()) {
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ERROR_TASK_CANCELLED));
                    }

                    return;
                }

                // valid result check status
                if (result.first) {
                    // valid, store response
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject)result.second);

                    // check for any screens
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        com.gardafen.members.sdk.api.Error error = replyError();
                        task.setError(error.code, error.errorString);
                        if (listener == null) {
                        } else {
                            handler.post(() -> listener.onFailure(error.code, error.errorString));
                        }

                        return;
                    }

                    // handle completion on main thread
                    if (listener == null) {
                    } else {
                        handler.post(listener::onSuccess);
                    }

                    // sign task task complete
                    task.complete();

                    // launch MainActivity
                    Intent main = new Intent(context, MainActivity.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // launch activity
                    context.startActivity(main);

                    // check for custom animation
                    if (context instanceof Activity) {
                        // use fade in transition
                        ((Activity) (context)).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error errorData = (com.gardafen.members.sdk.api.Error)result.second;

                    task.setError(errorData.code, errorData.errorString);

                    // pass error to caller
                    if (listener == null) {
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(errorData.code, errorData.errorString);
                            }
                        });
                    }
                }
            }
        }).start();

        return task;
    }

    /**
     * Launch Consult Details
     * <p>
     *
     * @param message_base_data message data merged into the call parameters.
     */
    public TDTask message(@NonNull final JSONObject message_base_data, final OnCompleteListener listener) {
        // new task
        final TDTask task = new TDTask("message");

        // if a problems
        if (ApiInstance.gardafenAPI == null) {
            // stop execution and return
            Logger.TDLogE(this, "Error");
            // mark task as failed
            task.setError();
            return task;
        }

        // handle completion on main thread
        final Handler handler = new Handler();


        // fetch call task
        new Thread(new Runnable() {

            @Override
            public void run() {
                // remove old screen data, only allow latest screen info in view
                ApiInstance.data.screens.clear();

                // api call task name
                Thread.currentThread().setName("td__sdk_start_call");
                // call params
                HashMap<String, Object> params = new HashMap<>();
                // is_modal is added only when a member id is known.
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                    // default
                    params.put("is_modal", true);
                }

                try {
                    // Message data is merged last, so its keys override logged_in_member_id and
                    // is_modal. If conversion throws, putAll is never reached and the request goes
                    // out without any message data.
                    params.putAll(JSON.toMap(message_base_data));
                } catch (JSONException exception) {
                    // convert failure ignored
                }

                // make call
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/sdk/message_center/thread_details_for_consult", params, false);

                // check for cancellation
                if (task.isCancelled()) {
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ERROR_TASK_CANCELLED));
                    }

                    return;
                }

                // valid result check status
                if (result.first) {
                    // valid, store response
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject)result.second);

                    // check for any screens
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        com.gardafen.members.sdk.api.Error error = replyError();
                        task.setError(error.code, error.errorString);
                        if (listener == null) {
                        } else {
                            handler.post(() -> listener.onFailure(error.code, error.errorString));
                        }

                        return;
                    }

                    // handle completion on main thread
                    if (listener == null) {
                    } else {
                        handler.post(listener::onSuccess);
                    }

                    // sign task task complete
                    task.complete();

                    // launch MainActivity
                    Intent main = new Intent(context, MainActivity.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // launch activity
                    context.startActivity(main);

                    // check for custom animation
                    if (context instanceof Activity) {
                        // use fade in transition
                        ((Activity) (context)).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error errorData = (com.gardafen.members.sdk.api.Error)result.second;

                    task.setError(errorData.code, errorData.errorString);

                    // pass error to caller
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(errorData.code, errorData.errorString));
                    }
                }
            }
        }).start();

        return task;
    }

    /**
     * Account Settings Screen
     * <p>
     * This will present the account settings screen.
     * <p>
     *
     * @param listener Event listener for call completion.
     * @return {@link TDTask} to track status and allow cancelling
     */
    @SuppressWarnings("unused")
    public TDTask accountSettings(final OnCompleteListener listener) {

        final String pathString = registrationPath(TDRoute.TDRouteAccountSettings);

        // new task
        final TDTask task = new TDTask("accountSettings");

        // if a problems
        if (ApiInstance.gardafenAPI == null) {
            // stop execution and return
            Logger.TDLogE(this, "Error");
            // mark task as failed
            task.setError();
            return task;
        }

        // handle completion on main thread
        final Handler handler = new Handler();


        // fetch call task
        new Thread(new Runnable() {
            @Override
            public void run() {
                // remove old call data
                ApiInstance.data.screens.clear();
                // api call task name
                Thread.currentThread().setName("td__sdk_start_call");

                // call params
                HashMap<String, Object> params = new HashMap<>();

                // add logged in member id
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                // make call
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, pathString, params, false);

                // check for cancellation
                if (task.isCancelled()) {
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ERROR_TASK_CANCELLED));
                    }

                    return;
                }

                // valid result check status
                if (result.first) {
                    // valid, store response
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject)result.second);


                    // check for any screens
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        com.gardafen.members.sdk.api.Error error = replyError();
                        task.setError(error.code, error.errorString);
                        if (listener == null) {
                        } else {
                            handler.post(() -> listener.onFailure(error.code, error.errorString));
                        }

                        return;
                    }

                    // handle completion on main thread
                    if (listener == null) {
                    } else {
                        handler.post(listener::onSuccess);
                    }

                    // sign task task complete
                    task.complete();

                    // launch MainActivity
                    Intent main = new Intent(context, MainActivity.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // launch activity
                    context.startActivity(main);

                    // check for custom animation
                    if (context instanceof Activity) {
                        // use fade in transition
                        ((Activity) (context)).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error errorData = (com.gardafen.members.sdk.api.Error)result.second;

                    task.setError(errorData.code, errorData.errorString);

                    // notify caller of failure
                    if (listener == null) {
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(errorData.code, errorData.errorString);
                            }
                        });
                    }
                }
            }
        }).start();

        return task;
    }

    /**
     * Medical Information Screen
     * <p>
     * This will present the Medical Information screen
     * <p>
     *
     * @param listener Event listener for call completion.
     * @return {@link TDTask} to track status and allow cancelling
     */
    public TDTask medicalInfo(final OnCompleteListener listener) {
        final String pathString = registrationPath(TDRoute.TDRouteMedicalInfo);

        // new task
        final TDTask task = new TDTask("medicalInfo");

        // if a problems
        if (ApiInstance.gardafenAPI == null) {
            // stop execution and return
            Logger.TDLogE(this, "Error");
            // mark task as failed
            task.setError();
            return task;
        }

        // handle completion on main thread
        final Handler handler = new Handler();


        // fetch call task
        new Thread(new Runnable() {
            @Override
            public void run() {
                // remove old call data
                ApiInstance.data.screens.clear();

                // api call task name
                Thread.currentThread().setName("td__sdk_start_call");

                // call params
                HashMap<String, Object> params = new HashMap<>();

                // add logged in member id
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                // make call
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, pathString, params, false);

                // check for cancellation
                if (task.isCancelled()) {
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ERROR_TASK_CANCELLED));
                    }

                    return;
                }

                // valid result check status
                if (result.first) {
                    // valid, store response
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject)result.second);


                    // check for any screens
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        com.gardafen.members.sdk.api.Error error = replyError();
                        task.setError(error.code, error.errorString);
                        if (listener == null) {
                        } else {
                            handler.post(() -> listener.onFailure(error.code, error.errorString));
                        }

                        return;
                    }

                    // handle completion on main thread
                    if (listener == null) {
                    } else {
                        handler.post(listener::onSuccess);
                    }

                    // sign task task complete
                    task.complete();

                    // launch MainActivity
                    Intent main = new Intent(context, MainActivity.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // launch activity
                    context.startActivity(main);

                    // check for custom animation
                    if (context instanceof Activity) {
                        // use fade in transition
                        ((Activity) (context)).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error errorData = (com.gardafen.members.sdk.api.Error)result.second;

                    task.setError(errorData.code, errorData.errorString);

                    // pass error to caller
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(errorData.code, errorData.errorString));
                    }
                }
            }
        }).start();

        return task;
    }

    /**
     * Symptom Checker SDK route
     * <p>
     *
     * @param listener the listener
     * @return {@link TDTask} to track status and allow cancelling
     */
    @SuppressWarnings("unused")
    public TDTask symptomChecker(final OnCompleteListener listener) {
        return runSdkRoute(listener, "symptomChecker", TDRoute.TDRouteSymptomChecker);
    }

    /**
     * Message Center Screen
     * <p>
     * This will present the Message Center view.
     * <p>
     *
     * @param listener Event listener for call completion.
     * @return {@link TDTask} to track status and allow cancelling
     */
    public TDTask messageCenter(final OnCompleteListener listener) {
        final String pathString = registrationPath(TDRoute.TDRouteMessageCenter);

        // new task
        final TDTask task = new TDTask("messageCenter");

        // if a problems
        if (ApiInstance.gardafenAPI == null) {
            // stop execution and return
            Logger.TDLogE(this, "Error");
            // mark task as failed
            task.setError();
            return task;
        }

        // handle completion on main thread
        final Handler handler = new Handler();


        // fetch call task
        new Thread(new Runnable() {
            @Override
            public void run() {
                // remove old call data
                ApiInstance.data.screens.clear();

                // api call task name
                Thread.currentThread().setName("td__sdk_start_call");

                // call params
                HashMap<String, Object> params = new HashMap<>();

                // add logged in member id
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                // make call
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, pathString, params, false);

                // check for cancellation
                if (task.isCancelled()) {
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ERROR_TASK_CANCELLED));
                    }

                    return;
                }

                // valid result check status
                if (result.first) {
                    // valid, store response
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject)result.second);


                    // check for any screens
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        com.gardafen.members.sdk.api.Error error = replyError();
                        task.setError(error.code, error.errorString);
                        if (listener == null) {
                        } else {
                            handler.post(() -> listener.onFailure(error.code, error.errorString));
                        }

                        return;
                    }

                    // handle completion on main thread
                    if (listener == null) {
                    } else {
                        handler.post(listener::onSuccess);
                    }

                    // sign task task complete
                    task.complete();

                    // launch MainActivity
                    Intent main = new Intent(context, MainActivity.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // launch activity
                    context.startActivity(main);

                    // check for custom animation
                    if (context instanceof Activity) {
                        // use fade in transition
                        ((Activity) (context)).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error errorData = (com.gardafen.members.sdk.api.Error)result.second;

                    task.setError(errorData.code, errorData.errorString);

                    // pass error to caller
                    if (listener == null) {
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(errorData.code, errorData.errorString);
                            }
                        });
                    }
                }
            }
        }).start();

        return task;
    }

    /**
     * Opens the image-upload screen
     * <p>
     *
     * @param listener Event listener for call completion.
     * @return {@link TDTask} task for cancellation
     */
    @SuppressWarnings("unused")
    public TDTask imageUpload(final OnCompleteListener listener) {

        // new task
        final TDTask task = new TDTask("imageUpload");

        // if a problems
        if (ApiInstance.gardafenAPI == null) {
            // stop execution and return
            Logger.TDLogE(this, "Error");
            // mark task as failed
            task.setError();
            return task;
        }

        // handle completion on main thread
        final Handler handler = new Handler();


        // fetch call task
        new Thread(new Runnable() {
            @Override
            public void run() {
                // remove old call data
                ApiInstance.data.screens.clear();
                // api call task name
                Thread.currentThread().setName("td__sdk_start_call");

                // call params
                HashMap<String, Object> params = new HashMap<>();

                // add logged in member id
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                // make call
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/image_upload_info", params, false);

                // check for cancellation
                if (task.isCancelled()) {
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ERROR_TASK_CANCELLED));
                    }

                    return;
                }

                // valid result check status
                if (result.first) {
                    // valid, store response
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject)result.second);


                    // check for any screens
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        com.gardafen.members.sdk.api.Error error = replyError();
                        task.setError(error.code, error.errorString);
                        if (listener == null) {
                        } else {
                            handler.post(() -> listener.onFailure(error.code, error.errorString));
                        }

                        return;
                    }

                    // handle completion on main thread
                    if (listener == null) {
                    } else {
                        handler.post(listener::onSuccess);
                    }

                    // sign task task complete
                    task.complete();

                    // launch MainActivity
                    Intent main = new Intent(context, MainActivity.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // launch activity
                    context.startActivity(main);

                    // check for custom animation
                    if (context instanceof Activity) {
                        // use fade in transition
                        ((Activity) (context)).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error errorData = (com.gardafen.members.sdk.api.Error)result.second;

                    task.setError(errorData.code, errorData.errorString);

                    // pass error to caller
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(errorData.code, errorData.errorString));
                    }
                }
            }
        }).start();

        return task;
    }

    /**
     * Registration With token, without a post registration route
     * <p>
     *
     * @param token login token.
     * @param listener Event listener for call completion.
     * @return {@link TDTask} to track status and allow cancelling
     *
     * @see #registrationWithToken(String, TDRoute, OnCompleteListener)
     */
    @SuppressWarnings("unused")
    public TDTask registrationWithToken(String token, final OnCompleteListener listener) {
        // registration with nil route
        return registrationWithToken(token, null, listener);
    }

    /**
     * Registration With token
     * <p>
     *
     * @param token Login token.
     * @param listener Event listener for call completion.
     * @param route the route to open after registration
     * @return {@link TDTask} to track status and allow cancelling
     */
    public TDTask registrationWithToken(final String token, final @NonNull TDRoute route, final OnCompleteListener listener) {
        // The one-argument overload passes a null route. registrationPath maps that to "", so
        // post_registration_path is then left out of the request.
        final String pathString = registrationPath(route);

        // new task
        final TDTask task = new TDTask("registrationWithToken");

        // if a problems
        if (ApiInstance.gardafenAPI == null) {
            // stop execution and return
            Logger.TDLogE(this, "Error");
            // mark task as failed
            task.setError();
            return task;
        }

        // handle completion on main thread
        final Handler handler = new Handler();


        // fetch call task
        new Thread(new Runnable() {
            @Override
            public void run() {
                // remove old call data
                ApiInstance.data.screens.clear();
                // api call task name
                Thread.currentThread().setName("td__sdk_start_call");

                // call params
                HashMap<String, Object> params = new HashMap<>();

                // login token
                params.put("sso_token", token);
                // add logged in member id
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                // route call?
                if (!pathString.isEmpty()) {
                    // Only a non-empty path is sent. Without one the server gets no
                    // post-registration route.
                    params.put("post_registration_path", pathString);
                }

                // make call
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/sdk/registration", params, false);

                // check for cancellation
                if (task.isCancelled()) {
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ERROR_TASK_CANCELLED));
                    }

                    return;
                }

                // valid result check status
                if (result.first) {
                    // valid, store response
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject)result.second);

                    // check for any screens
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        com.gardafen.members.sdk.api.Error error = replyError();
                        task.setError(error.code, error.errorString);
                        if (listener == null) {
                        } else {
                            handler.post(() -> listener.onFailure(error.code, error.errorString));
                        }

                        return;
                    }

                    // registered and logged in, as after loginWithToken: later routes do not register again
                    regStatus = TDRegistrationStatus.TDRegistrationStatusRegistered;
                    loginTokenString = null;
                    if (ApiInstance.sdkUrlResponse.responseMember != null) {
                        ApiInstance.currentUser = User.createUserWithData(ApiInstance.sdkUrlResponse.responseMember);
                    }
                    setJDTRefreshTimer();

                    // handle completion on main thread
                    if (listener == null) {
                    } else {
                        handler.post(listener::onSuccess);
                    }

                    // sign task task complete
                    task.complete();

                    // launch MainActivity
                    Intent main = new Intent(context, MainActivity.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // launch activity
                    context.startActivity(main);

                    // check for custom animation
                    if (context instanceof Activity) {
                        // use fade in transition
                        ((Activity) (context)).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error errorData = (com.gardafen.members.sdk.api.Error)result.second;

                    task.setError(errorData.code, errorData.errorString);

                    // pass error to caller
                    if (listener == null) {
                    } else {
                        handler.post(() -> listener.onFailure(errorData.code, errorData.errorString));
                    }
                }
            }
        }).start();

        return task;
    }


    /**
     * Route Consult SDK Screens.
     * <p>
     *
     * @param routeTrigger the route to trigger
     * @param listener the listener
     * @return {@link TDTask} to track status and allow cancelling
     */
    @SuppressWarnings("unused")
    public TDTask callRoute(@NonNull final TDRoute routeTrigger, final OnCompleteListener listener) {
        TDTask task;
        // Switching on a null enum throws NullPointerException, so routeTrigger must not be null.
        switch (routeTrigger) {
            case TDRouteDashboard:
                task = dashboard(listener);
                break;
            case TDRouteRequestConsult:
                task = requestConsult(listener);
                break;
            case TDRouteMessageCenter:
                task = messageCenter(listener);
                break;
            case TDRouteConsultList:
                task = consultList(listener);
                break;
            case TDRouteMedicalInfo:
                task = medicalInfo(listener);
                break;
            case TDRouteAccountSettings:
                task = accountSettings(listener);
                break;
            case TDRouteBackCare:
                task = backCare(listener);
                break;
            case TDRouteExpertMedicalOpinion:
                task = expertMedicalOpinion(listener);
                break;
            case TDRouteFindBestDoctor:
                task = findBestDoctor(listener);
                break;
            case TDRouteSymptomChecker:
                task = symptomChecker(listener);
                break;
            default: {
                // Reached only by a TDRoute constant with no case above. The caller then gets a
                // null task instead of a failed one.
                return null;
            }
        }
        return task;
    }// call route end

    /**
     *  Back Care Route
     *  <p>
     *      Displays the back care route screen within Gardafen Members
     *  </p>
     *
     * @param listener the listener
     * @return {@link TDTask} to track status and allow cancelling
     */
    public TDTask backCare(final OnCompleteListener listener) {
        return runSdkRoute(listener, "backCare", TDRoute.TDRouteBackCare);
    }

    /**
     *  Expert Medical Opinion Route
     *  <p>
     *     Displays the expert medical opinion route screen within Gardafen Members
     *  <p>
     *
     * @param listener the listener
     * @return {@link TDTask} to track status and allow cancelling
     */
    public TDTask expertMedicalOpinion(final OnCompleteListener listener) {
        return runSdkRoute(listener, "expertMedical", TDRoute.TDRouteExpertMedicalOpinion);
    }


    /**
     *  Find Best Doctor Route
     *  <p>
     *      Displays the best doctor screen within Gardafen Members
     *  </p>
     *
     * @param listener the listener
     * @return {@link TDTask} to track status and allow cancelling
     */
    @SuppressWarnings("unused")
    public TDTask findBestDoctor(final OnCompleteListener listener) {
        return runSdkRoute(listener, "findDoctor", TDRoute.TDRouteFindBestDoctor);
    }


    /**
     * Consult List Route
     * <p>
     *     Displays the consult list route screen within Gardafen Members
     * </p>
     *
     * @param listener the listener
     * @return {@link TDTask} to track status and allow cancelling
     */
    public TDTask consultList(final OnCompleteListener listener) {
        return  runSdkRoute(listener, "consultList", TDRoute.TDRouteConsultList);
    }


    /**
     * SDK Routes with token
     * <p>
     *
     * @param routeTrigger the route to trigger
     * @param token the login token
     * @param listener the listener
     * @return {@link TDTask} to track status and allow cancelling
     */
    public TDTask callRoute(@NonNull final TDRoute routeTrigger, final String token, final OnCompleteListener listener) {

        // apply token to local token string
        this.loginTokenString = token;

        // not logged in: register first when registration is needed and a token is present
        if (!isLoggedIn()) {
            // Registration runs only when status is NotRegistered and the stored token is
            // non-null. The token was just overwritten with the argument, including null.
            if (needsRegistration() && loginTokenString != null) {
                return registrationWithToken(loginTokenString, routeTrigger, listener);
            }
            final TDTask task = new TDTask("callRoute");
            // Otherwise the token signs the member in first; the route, or the registration of a
            // member who turns out not to be registered, follows from its callback.
            if (loginTokenString != null) {
                loginWithToken(token, new OnCompleteListener() {
                    @Override
                    public void onSuccess() {
                        task.complete();
                        callRoute(routeTrigger, listener);
                    }

                    @Override
                    public void onFailure(int code, String errorMessage) {
                        if (needsRegistration()) task.complete(); else task.setError(code, errorMessage);
                        if (needsRegistration()) {
                            registrationWithToken(token, routeTrigger, listener);
                        } else if (listener != null) {
                            listener.onFailure(code, errorMessage);
                        }
                    }
                });
                return task;
            }
            task.setError(HttpURLConnection.HTTP_UNAUTHORIZED, "User not logged in.");
            if (listener != null) {
                // onFailure is called directly on the calling thread, not posted.
                listener.onFailure(HttpURLConnection.HTTP_UNAUTHORIZED, "User not logged in.");
            }
            return task;
        }

        // route
        return callRoute(routeTrigger, listener);
    }
}
