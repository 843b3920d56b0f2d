/*
 * Runs network requests on one low-priority background thread and reports an app startup status to
 * a single listener. Each fetch method gets the lazily built Handler for the thread's Looper and
 * returns quietly if there is none. Otherwise it posts a Runnable that calls the Gardafen API, so
 * requests run one after another in the order they were posted. The screens download and settings
 * retrieval move appStartupStatus and notify the listener, and settings also apply server colors
 * and translations to ApiInstance. Geo-campaign retrieval brings stored campaigns, geofences and
 * notifications in line with the server and marks the run with the shared static flag.
 */
package com.gardafen.members.sdk.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import com.activeandroid.DatabaseHelper;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundDownloader extends HandlerThread {

    /**
     * This flag is static, so every instance shares it. It is set true before the campaigns
     * request and set false when processing finishes, on a JSON error, on a payload that is not
     * a JSON object, or when the request fails.
     */
    public static volatile boolean fetchingGeofencesInProgress = false;
    /**
     * Volatile because the background thread writes it and other threads read it; it starts as
     * NOT_READY.
     */
    private volatile AppStartupStatus appStartupStatus = AppStartupStatus.APP_STARTUP_STATUS_NOT_READY;
    private ActivityBase activity;
    private Handler handler;
    /**
     * Only one listener is kept; each call to setOnStatusChangedListener replaces the previous
     * one.
     */
    private AppStartupStatusListener appStartupStatusListener;

    public BackgroundDownloader(ActivityBase act) {
        // Names the thread and gives it the lowest thread priority.
        super("td__background_downloader", Thread.MIN_PRIORITY);
        this.activity = act;
        // start() must come first. HandlerThread.getLooper returns null for a thread that is not
        // alive, and after start it waits until the Looper exists, so getHandler can build the
        // Handler right away.
        start();
        getHandler();
    }

    public void setOnStatusChangedListener(AppStartupStatusListener listener) {
        appStartupStatusListener = listener;
    }

    public AppStartupStatus appStartupStatus() {
        return appStartupStatus;
    }

    /**
     * Changes the status without calling the listener, unlike the transitions made inside the
     * fetch methods.
     */
    public void setAppStartupStatus(AppStartupStatus status) {
        this.appStartupStatus = status;
    }

    /**
     * Builds the Handler on first use and then reuses it. It returns null while the thread has no
     * Looper, and every caller then returns without doing anything.
     */
    private Handler getHandler() {

        if (this.handler != null)
            return this.handler;

        Looper looper = this.getLooper();
        if (looper != null)
            this.handler = new Handler(looper);

        return this.handler;

    }

    /**
     * A background download for specific data
     *
     * @param onCompleteTask callback that gets triggered when downloading process is completed
     */
    public void callBackgroundDownload(final OnCompleteTask onCompleteTask) {

        Handler backgroundHandler = getHandler();
        if (backgroundHandler == null) {
            return;
        }

        // The connectivity check runs on the caller's thread, so NO_CONNECTION reaches the
        // listener synchronously on that thread and nothing is posted.
        if (!Misc.isNetworkAvailable(activity)) {
            appStartupStatus = AppStartupStatus.APP_STARTUP_STATUS_NO_CONNECTION;
            triggerStatusChange();
            return;
        }

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {

                // This runs on the background thread and blocks it until the API answers. The Pair
                // carries a success flag and the payload, and this branch uses the payload as a
                // JSONObject.
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "screens/background_download", null, false);

                if (result.first) {

                    // The retrieval time is stored in epoch milliseconds, and only on success.
                    ApiInstance.setPref("pref_last_screens_retrieval", System.currentTimeMillis());

                    URLResponse query = new URLResponse(activity, (JSONObject) result.second);

                    // The callback runs on the background thread before the status becomes READY,
                    // so a listener sees READY only after the caller has handled the response.
                    onCompleteTask.onComplete(query);

                    appStartupStatus = AppStartupStatus.APP_STARTUP_STATUS_READY;
                    triggerStatusChange();

                    // Inside run, `this` is the anonymous Runnable and not the downloader, so the
                    // Logger receives the Runnable here and in the other posted tasks.
                    Logger.TDLogI(this, " successfully received initial screens");

                } else {

                    // Every failed request ends in ERROR, and no retry is scheduled.
                    appStartupStatus = AppStartupStatus.APP_STARTUP_STATUS_ERROR;
                    triggerStatusChange();

                    Logger.TDLogE(this, " error retrieving initial screens");
                }
            }
        });
    }

    private void triggerStatusChange() {

        // Copying the field into a local keeps the null check and the call on the same listener,
        // even if another thread swaps the listener in between. The listener runs on whichever
        // thread triggered the change.
        AppStartupStatusListener local = appStartupStatusListener;
        if (local != null) {

            local.onChanged(this.appStartupStatus);
        }
    }

    public void retrieveSettings(final OnSettingsCompleteTask task) {
        Handler backgroundHandler = getHandler();
        if (backgroundHandler == null) {
            return;
        }

        if (!Misc.isNetworkAvailable(activity)) {
            appStartupStatus = AppStartupStatus.APP_STARTUP_STATUS_NO_CONNECTION;
            triggerStatusChange();
            return;
        }

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {

                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "settings", null, false);
                // Unlike the screens download, a successful call whose payload is not a JSONObject
                // counts as an error here.
                if (result.first && result.second instanceof JSONObject) {

                    Logger.TDLogI(this, "successfully retrieved settings");
                    JSONObject settings = (JSONObject) result.second;

                    // Colors and translations are applied before RETRIEVED_SETTINGS is announced,
                    // so the listener and the task already see the new values.
                    setSettingsColors(settings);
                    setSettingsTranslations(settings);

                    appStartupStatus = AppStartupStatus.APP_STARTUP_STATUS_RETRIEVED_SETTINGS;
                    triggerStatusChange();

                    // task may be null; the status change has already happened by this point.
                    if (task != null)
                        task.onSettingsRetrieved(settings);

                } else {

                    appStartupStatus = AppStartupStatus.APP_STARTUP_STATUS_ERROR;
                    triggerStatusChange();

                    Logger.TDLogE(this, "error retrieving settings");
                }
            }
        });

    }

    private void setSettingsTranslations(JSONObject settings) {
        // A missing or non-object translations entry leaves the translations as they are.
        JSONObject translations = settings.optJSONObject("translations");
        if (translations == null)
            return;

        try {
            Localization.parseTranslations(translations);

        } catch (JSONException e) {
            Logger.TDLogI(this, "error parsing translations: " + e.getMessage());
        }
    }

    private void setSettingsColors(JSONObject settings) {
        // When the colors object is missing, the log shows null and every color update is skipped.
        JSONObject colors = settings.optJSONObject("colors");
        Logger.TDLogI(this, "retrieved settings colors: " + colors);
        if (colors == null)
            return;

        // -2 marks a missing or invalid hex value, the current color is kept in that case
        int tempColor;
        // Each key is checked on its own, so an invalid error_text_color does not stop the later
        // colors from being applied.
        if ((tempColor = ColorUtils.colorFromHex(colors.optString("error_text_color"), -2)) != -2)
            ApiInstance.errorTextColor = tempColor;

        if ((tempColor = ColorUtils.colorFromHex(colors.optString("error_color"), -2)) != -2)
            ApiInstance.errorColor = tempColor;

        if ((tempColor = ColorUtils.colorFromHex(colors.optString("secondary_color"), -2)) != -2)
            ApiInstance.secondaryColor = tempColor;

        if ((tempColor = ColorUtils.colorFromHex(colors.optString("tertiary_color"), -2)) != -2)
            ApiInstance.tertiaryColor = tempColor;

        if ((tempColor = ColorUtils.colorFromHex(colors.optString("primary_color"), -2)) != -2)
            ApiInstance.primaryColor = tempColor;
    }


    /**
     * Unlike the anonymous download, this skips the connectivity check, never changes
     * appStartupStatus and never calls the listener; a failure is only logged.
     */
    public void callLoggedInBackgroundDownload(final OnCompleteTask onCompleteTask) {

        Handler backgroundHandler = getHandler();
        if (backgroundHandler == null) {
            return;
        }

        backgroundHandler.post(new Runnable() {

            public void run() {

                User user = ApiInstance.currentUser;
                // Without a logged-in user nothing is requested and the callback is never called.
                // The same holds for a null or empty member ID below, which is also logged as an
                // analytics event when an activity helper exists.
                if (user == null) {
                    return;
                }

                String memberID = user.getMemberID();

                if (memberID == null || memberID.isEmpty()) {
                    if (ApiInstance.activityHelper != null)
                        ApiInstance.activityHelper.logEvent(AnalyticsEventType.NETWORK, "logged-in background download: no member_id");

                    return;
                }

                HashMap<String, Object> params = new HashMap<String, Object>();

                // add "demo mode" parameter to initial screen API call, when available
                if (!activity.getResources().getBoolean(R.bool.isProduction)) {
                    // The demo flag can only be sent from non-production builds, and only when the
                    // stored preference is on; production builds never read the preference.
                    if (ApiInstance.getPref("demo_mode_enabled", false)) {
                        params.put("demo_mode_enabled", "1");
                    }
                }

                String strLoginMemberID = "logged_in_member_id";
                // The member ID is sent under logged_in_member_id, the same key the campaigns
                // request uses.
                params.put(strLoginMemberID, memberID);

                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "screens/logged_in_background_download", params, false);
                if (result.first) {

                    // A separate preference key keeps the anonymous and logged-in retrieval times
                    // apart.
                    ApiInstance.setPref("pref_last_screens_logged_in__retrieval", System.currentTimeMillis());

                    URLResponse query = new URLResponse(activity, (JSONObject) result.second);

                    // onCompleteTask is called only on success, on the background thread.
                    onCompleteTask.onComplete(query);

                    Logger.TDLogI(this, " successfully received initial logged in screens");

                } else {
                    Logger.TDLogE(this, "Failed to get logged in screens");
                }

            }
        });

    }

    /**
     * Fetches the member's campaigns and decides for each one whether to download its geofences
     * again. It then stores or updates each campaign, removes stored campaigns that are absent
     * from the response, and asks the activity helper to prepare geofences when location
     * monitoring is enabled.
     */
    public void retrieveGeoCampaigns() {

        Handler backgroundHandler = getHandler();
        if (backgroundHandler == null) {
            return;
        }

        backgroundHandler.post(new Runnable() {

            public void run() {

                User user = ApiInstance.currentUser;
                // With no current user the task returns before the flag is set, so the flag keeps
                // its previous value.
                if (user == null) {
                    return;
                }

                String memberID = user.getMemberID();

                ArrayList<String> processedCampaigns;
                JSONArray campaigns;
                fetchingGeofencesInProgress = true;

                HashMap<String, Object> params = new HashMap<String, Object>();
                String strLoginMemberID = "logged_in_member_id";
                params.put(strLoginMemberID, memberID);

                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "campaigns", params, false);
                if (result.first) {
                    if (result.second instanceof JSONObject) {
                        try {
                            processedCampaigns = new ArrayList<>();
                            // getJSONArray throws when campaigns is missing, which ends in the
                            // JSONException handler: the flag is cleared, and neither cleanup nor
                            // preparation runs.
                            campaigns = ((JSONObject)result.second).getJSONArray("campaigns");
                            Logger.TDLogI(this, "retrieveGeofences, campaigns available: " + campaigns.length());

                            for (int i = 0; i < campaigns.length(); i++) {

                                JSONObject campaignItem = campaigns.getJSONObject(i);
                                GeoCampaign campaign = new GeoCampaign();
                                campaign.name = campaignItem.optString("name");
                                campaign.updatedDate = campaignItem.optLong("updated_date");
                                campaign.radius = campaignItem.optDouble("radius");
                                Logger.TDLogI(this, "retrieveGeofences, fetched campaign: " + campaign.name + ", updated: " + campaign.updatedDate);

                                // check if the same campaign, and the same update date already exists, no need to retrieve the geofences again in this case
                                GeoCampaign existingCampaign = ApiInstance.data.getGeoCampaignByName(campaign.name);
                                boolean shouldFetchGeofences = true;
                                if (existingCampaign != null) {
                                    Logger.TDLogI(this, "retrieveGeofences, retrieved existing campaign: " + campaign.name + ", geofences: " + existingCampaign.geofences.size() + ", notifications: " + existingCampaign.notifications.size());
                                    // The refetch is skipped only when the server's updated date
                                    // is earlier than the stored last fetch time. An updated date
                                    // of 1000 against a fetch time of 2000 gives -1000 and skips
                                    // the refetch, while equal values give 0 and fetch again.
                                    if ((campaign.updatedDate - existingCampaign.lastFetchedDate) < 0)
                                        shouldFetchGeofences = false;
                                }

                                // check if the database has been updated, since the last time we fetched geofences
                                if (!Misc.isSdk()) {
                                    // In the app build, a database upgraded from a version below 5
                                    // forces a refetch, and an upgradedFrom of -1 does not.
                                    if (DatabaseHelper.upgradedFrom != -1 && DatabaseHelper.upgradedFrom < 5) {
                                        shouldFetchGeofences = true;
                                    }
                                } else {
                                    // the SDK always fetches the geofences
                                    shouldFetchGeofences = true;
                                }

                                if (shouldFetchGeofences) {

                                    // retrieve geofences for this campaign
                                    params = new HashMap<>();
                                    // params and result are reassigned here, so the campaigns
                                    // response is no longer referenced after this point. The loop
                                    // keeps walking the array already held in campaigns.
                                    params.put("campaign", campaign.name);
                                    result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "geofences", params, false);
                                    if (result.first && result.second instanceof JSONObject) {
                                        JSONObject data = (JSONObject) result.second;
                                        JSONArray geofences = data.optJSONArray("geofences");
                                        // An empty or missing geofences array, or a failed
                                        // request, leaves campaign.geofences untouched and
                                        // lastFetchedDate unset, and that decides which save
                                        // branch runs below.
                                        if (geofences != null && geofences.length() > 0) {
                                            try {
                                                campaign.geofences.clear();
                                                // The device clock in milliseconds is stored here;
                                                // the next run compares this value against
                                                // updated_date.
                                                campaign.lastFetchedDate = System.currentTimeMillis();
                                                for (int j = 0; j < geofences.length(); j++) {

                                                    JSONObject jsonObject = geofences.getJSONObject(j);

                                                    // Each geofence uses the keys t, l, n and r, read
                                                    // with opt methods so that a missing key gives a
                                                    // default value instead of an exception.
                                                    String type = jsonObject.optString("t");
                                                    double lat = jsonObject.optDouble("l");
                                                    double lng = jsonObject.optDouble("n");
                                                    double range = jsonObject.optDouble("r");

                                                    TDGeofence tdGeofence = new TDGeofence(campaign, type, lat, lng, range);
                                                    campaign.geofences.add(tdGeofence);
                                                }
                                            } catch (Exception e) {
                                                Logger.TDLogE(this, "retrieveGeofences error parsing geofence data for campaign : " + campaign.name);
                                            }
                                        }
                                    }
                                } else {
                                    // This is reached only when existingCampaign is non-null,
                                    // because the date check is the only way shouldFetchGeofences
                                    // becomes false. The old fetch time is carried over.
                                    campaign.lastFetchedDate = existingCampaign.lastFetchedDate;
                                }

                                // parse notification data for this campaign
                                List<Notification> noticationList = new ArrayList<>();
                                // Notifications are required: a missing array throws JSONException
                                // and aborts the whole run, while campaigns already saved earlier
                                // in this loop stay stored.
                                JSONArray notifications = campaignItem.getJSONArray("notifications");
                                for (int j = 0; j < notifications.length(); j++) {
                                    JSONObject jsonObject = notifications.getJSONObject(j);
                                    String notifyName = jsonObject.optString("name");
                                    String notifyTitle = jsonObject.optString("title");
                                    String notifyMessage = jsonObject.optString("message");
                                    String notifyType = jsonObject.optString("type");
                                    int notifyTimeout = jsonObject.optInt("delay");
                                    int notifyWeekLimit = jsonObject.optInt("week_limit");
                                    int notifyMinimumDelay = jsonObject.optInt("minimum_repeat_delay");
                                    String titleDynamic = jsonObject.optString("title_dynamic");
                                    String messageDynamic = jsonObject.optString("message_dynamic");
                                    Notification notification = new Notification(campaign, notifyName, notifyTitle,
                                            notifyMessage, notifyType, notifyTimeout, notifyWeekLimit, notifyMinimumDelay, titleDynamic, messageDynamic);

                                    // check if there is an action that is related to this notification
                                    JSONObject actionData = jsonObject.optJSONObject("action");
                                    if (actionData != null) {
                                        // The parsed action gets a back reference to its
                                        // notification.
                                        notification.action = ScreenParser.parseAction(actionData);
                                        notification.action.notification = notification;
                                    }

                                    noticationList.add(notification);
                                }

                                // Fresh geofences replace the stored campaign outright: the old
                                // record is deleted and the new one is saved with its
                                // notifications. Otherwise only an existing campaign is updated
                                // with the new date and notifications, keeping its stored
                                // geofences. A new campaign with no geofences is not stored at
                                // all.
                                if (shouldFetchGeofences && campaign.geofences.size() > 0) {
                                    if (existingCampaign != null)
                                        ApiInstance.data.deleteGeoCampaign(existingCampaign);

                                    campaign.notifications = noticationList;
                                    ApiInstance.data.saveGeoCampaign(campaign);

                                } else {
                                    if (existingCampaign != null) {
                                        // update the campaign with the new date and the new notification data
                                        existingCampaign.updatedDate = campaign.updatedDate;

                                        ApiInstance.data.updateGeoCampaign(existingCampaign, noticationList);
                                    }
                                }

                                // Every campaign in the response is recorded, whether it was
                                // stored or not, and this list is what the cleanup call receives.
                                processedCampaigns.add(campaign.name);
                            }

                            // cleanup old geofence campaigns
                            ApiInstance.data.deleteInactiveGeoCampaigns(processedCampaigns);
                            fetchingGeofencesInProgress = false;
                            // prepareGeofences runs only after the flag is cleared and the cleanup
                            // is done, and only while the member's location notifications are on.
                            if (ApiInstance.getPref(ApiInstance.PREF_MONITORING_LOCATION_ENABLED, true))
                                ApiInstance.activityHelper.prepareGeofences();
                            return;

                        } catch (JSONException e) {
                            fetchingGeofencesInProgress = false;
                            Logger.TDLogE(this, "retrieveGeofences error fetching data " + e.getMessage());
                            return;
                        }
                    } else {
                        // A successful response that is not a JSON object ends the run with no log
                        // entry and no cleanup.
                        fetchingGeofencesInProgress = false;
                    }
                } else {
                    fetchingGeofencesInProgress = false;
                    Logger.TDLogE(this, "retrieveGeofences error fetching data ");
                }
            }
        });

    }

    // interfaces
    public interface OnCompleteTask {
        /**
         * Called on the background thread with the parsed screens response, and only after a
         * successful request.
         */
        void onComplete(URLResponse query);

    }

    public interface OnSettingsCompleteTask {
        /**
         * Called on the background thread after the colors and translations have been applied.
         */
        void onSettingsRetrieved(JSONObject settings);
    }

    /**
     * NOT_READY is the initial value. The fetch methods assign RETRIEVED_SETTINGS, READY,
     * NO_CONNECTION and ERROR, while DOWNLOADING can only be set through setAppStartupStatus.
     */
    public enum AppStartupStatus {
        APP_STARTUP_STATUS_NOT_READY,
        APP_STARTUP_STATUS_DOWNLOADING,
        APP_STARTUP_STATUS_RETRIEVED_SETTINGS,
        APP_STARTUP_STATUS_READY,
        APP_STARTUP_STATUS_NO_CONNECTION,
        APP_STARTUP_STATUS_ERROR,
    }
}
