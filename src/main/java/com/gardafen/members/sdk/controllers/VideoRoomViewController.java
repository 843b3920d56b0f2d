/*
 * Runs a video consult screen: it checks camera and microphone permission, builds a
 * VideoRoomManager inside the video container, starts status polling, and fades in a waiting room
 * built from the first child screen. A local broadcast receiver feeds polled consult status into
 * the waiting room text and ends the session when the consult is completed or cancelled. Modal
 * help and upload screens pause video publishing and show the SDK header while they are open. Each
 * exit path (error, hang-up, disconnect, stop) unregisters the receiver, restores the pin block
 * and header, and clears the running and loading flags.
 */
package com.gardafen.members.sdk.controllers;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.internal.StringResource;
import com.gardafen.members.sdk.internal.VideoAuthDetails;
import com.gardafen.members.sdk.internal.VideoEventListener;
import com.gardafen.members.sdk.internal.VideoLogger;
import com.gardafen.members.sdk.internal.VideoRoomManager;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CustomCarouselBase;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Video consult screen.
 *
 * Handles controlling the display of waiting room and video views combined with consult status polling.
 */
public final class VideoRoomViewController extends UpcomingConsultViewController {

    /**
     * Built in setUpWaitingRoom and handed to the manager. It stays null when no waiting room
     * child screen exists, and onConfigurationChanged then does nothing.
     */
    private LinearLayout waitingRoomContainer;
    /**
     * First child screen of screenData, if any. Its fields become the waiting room views and its
     * bar color tints the video UI.
     */
    private Screen waitingRoomScreen;
    private CustomCarouselBase waitingRoomCarousel;
    /**
     * The "consultStateText" field view. The status receiver writes polled text into it, so
     * updates before setUpWaitingRoom runs are dropped.
     */
    private TextView waitingRoomStatus;

    /**
     * Color string used for the end-call dialog's confirm button. It is replaced by the waiting
     * room screen's bar color when that color is non-empty.
     */
    private String waitingRoomColor = "purple";
    /**
     * Name of the modal that last caused the header to be shown. A hide request for a different
     * modal name is ignored, and a completed hide resets this to null.
     */
    private String modalScreenNameShowing ;
    private Screen screenImageUpload;
    private Screen screenHelp;
    /**
     * The "exitButton" field of the configured exit dialog. handleAction matches it by reference
     * to run the exit actions before disconnecting.
     */
    private Field exitField;

    private VideoRoomManager videoRoomManager;

    /**
     * Launch control whose activity spinner is started in setupVideoChat and stopped on reveal, on
     * error, or on permission failure. It is never assigned in this class, so every use checks it
     * for null or its type.
     */
    public IndicatorViewActions sender;
    /**
     * True from onStart until the session is revealed, stopped on error, or disconnected.
     */
    public boolean isLoading;

    public static final String NAME = "VideoRoomViewController";

    // Receives consult status updates broadcast by the polling service.
    private BroadcastReceiver consultStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored, since every value below is read from the
            // bundle.
            if (intent == null || intent.getExtras() == null) {
                return;
            }
            Bundle extras = intent.getExtras();
            String statusText = extras.getString("status_text");
            // getInt returns 0 when the key is absent, so such a broadcast only matches a consult
            // whose id is 0.
            int consultId = extras.getInt("consultation_id");
            String consultStatus = extras.getString("consult_status");

            // Make sure the response is for the current consultation.
            if (consultId != VideoRoomViewController.this.consultId) return;

            // The status preference is saved only when there is status text and the waiting room
            // status view exists. A status-only broadcast still reaches the completion check
            // below.
            if (statusText != null) {
                if (waitingRoomStatus != null) {
                    waitingRoomStatus.setText(statusText);
                    waitingRoomStatus.setContentDescription(statusText);
                    ApiInstance.setPref("pref_consult_status", consultStatus);
                }
            }

            if (consultStatus != null) {
                // Case-insensitive match, so "COMPLETED" or "cancelled" also end the session. No
                // success runnable is passed, so only the default cleanup runs.
                if (consultStatus.equalsIgnoreCase("Completed") || consultStatus.equalsIgnoreCase("Cancelled")) {
                    disconnectSession(null);
                }
            }
        }
    };

    /**
     * Runs success when camera and microphone access is already held, or when the OS is below API
     * 23 and permissions are granted at install. Otherwise it asks for both permissions and runs
     * exactly one runnable when the result arrives. If another permission request is already in
     * progress, neither runnable runs.
     */
    private void checkPermissions(final Runnable success, final Runnable failure) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            success.run();
            return;
        }

        if (hasVideoPermission()) {
            success.run();
            return;
        }

        if (!mainAct.permissionRequestInProgress()) {
            mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
                @Override
                public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
                    // The pin prompt is suppressed only while the system permission dialog is up,
                    // so the flag is cleared before any result is handled.
                    mainAct.doNotShowPinPrompt = false;
                    // Results carrying a different request code are ignored here. It must match
                    // the code passed to requestPermissions below.
                    if (requestCode == 56789) {
                        boolean granted = true;
                        // Every entry must be granted; one denied permission of the two fails the
                        // whole check. An empty result array counts as granted.
                        for (int g : grantResults) {
                            if (g != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                            }
                        }

                        if (granted) {
                            success.run();
                        } else {
                            failure.run();
                            // The denial message is shown only outside SDK mode. The failure
                            // runnable supplied by onStart shows no error of its own.
                            if (!Misc.isSdk()) {
                                mainAct.showError(ApiInstance.activityHelper.getLocalizedString("Required permission denied"));
                            }
                        }
                    }
                }
            });
            mainAct.doNotShowPinPrompt = true;
            mainAct.requestPermissions(new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            }, 56789);
        }
    }

    // region BaseViewController implementation

    @Override
    public void onStart(@NonNull ScreenActivityType activityType, @Nullable HashMap<ScreenTransitionDataKey, Object> navigationData) {
        super.onStart(activityType, navigationData);

        // Stays true until revealViewEvent, stopOnError, or the disconnect callback clears it.
        isLoading = true;

        final FrameLayout videoContainer = mainAct.findViewById(R.id.gardafen_video_room_container);

        consultId = getConsultIdFromHiddenFields();
        Logger.TDLogI(this, "consultId: " + consultId);

        // -1 marks a missing consult id. The screen stops with the generic connection error before
        // any permission or video work starts.
        if (consultId == -1) {
            Logger.TDLogE(this, "Error: consultId not found ");
            stopOnError();
            return;
        }
        if (Misc.isSdk()) {
            // In SDK mode the consult id is also published globally, narrowed to int by the cast.
            ApiInstance.pollingConsultId = (int)consultId;
        }

        JSONObject videoAuthDetailsJson = getVideoAuthDetails(consultId);
        if (videoAuthDetailsJson == null) {
            Logger.TDLogE(this, "Error: videoAuthDetails not found ");
            stopOnError();
            return;
        }

        final VideoAuthDetails videoAuthDetails = VideoAuthDetails.parse(videoAuthDetailsJson);
        if (videoAuthDetails == null) {
            Logger.TDLogE(this, "Error: videoAuthDetails missing info");
            stopOnError();
            return;
        }

        // Everything that builds the video session happens inside the success runnable. On denial
        // the failure runnable unwinds the screen without the connection error.
        checkPermissions(
        new Runnable() {
            @Override
            public void run() {
                // default color
                int primaryColor = ColorUtils.brandPrimaryColor(activity);

                // With no child screens, the brand primary color is used and waitingRoomScreen
                // stays null, so setUpWaitingRoom later adds no waiting room.
                if (screenData.childScreens.size() > 0) {
                    waitingRoomScreen = screenData.childScreens.get(0);
                    if (!waitingRoomScreen.barColor.isEmpty()) {
                        waitingRoomColor = waitingRoomScreen.barColor;
                        primaryColor = ColorUtils.colorForColorString(activity, waitingRoomScreen.barColor);
                    }
                }

                // Create video room manager
                // Implementations for specific callbacks for VideoRoomManager
                VideoLogger.VideoLoggerCaller loggerCaller = data -> {
                    if (ApiInstance.gardafenAPI != null) {
                        // Payloads carrying a "conference_statistic" key go to the conference
                        // stats endpoint, and all others go to the video log endpoint. Nothing is
                        // sent while no API client exists.
                        if (data.containsKey("conference_statistic")) {
                            ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/api/v2/conference_stats", data, false);
                        } else {
                            ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/video/log", data, false);
                        }
                    }
                };
                VideoEventListener videoEventListener = new VideoEventListener() {
                    @Override
                    public void onEvent(VideoEventListener.EventType eventType, String message) {
                        if (eventType == VideoEventListener.EventType.INFO) {
                            Logger.TDLogI(this, message);
                        } else if (eventType == VideoEventListener.EventType.ERR) {
                            Logger.TDLogE(this, message);
                        }
                        // Every video event is logged to analytics, whatever its type, even ones
                        // that are neither INFO nor ERR.
                        ApiInstance.activityHelper.logEvent(AnalyticsEventType.UI, message);
                    }
                };
                StringResource stringResource = input -> ApiInstance.activityHelper.getLocalizedString(input);
                // A stop requested by the manager always shows the connection error, unlike the
                // permission failure path.
                Runnable stopEvent = () -> stopOnError(true);
                Runnable revealButtonsEvent = () -> {
                    if (sender instanceof CallToActionButton) {
                        ((CallToActionButton) sender).hideActivityIndicatorView();
                    }
                };
                // Once the manager reports the connection attempt done, the pin block is hidden
                // and interaction re-enabled at once. The waiting room is built half a second
                // later.
                Runnable revealViewEvent = () -> {
                    // Short delay after the session connection attempt completes before setting up the waiting room.
                    mainAct.getHandler().postDelayed(() -> setUpWaitingRoom(), 500);

                    mainAct.pinBlock.setVisibility(View.GONE);
                    isLoading = false;
                    ApiInstance.userInteractionEnabled = true;
                };
                videoRoomManager = new VideoRoomManager.Builder(activity)
                                             .inContainer(videoContainer)
                                             .withVideoAuthDetails(videoAuthDetails)
                                             .withColor(primaryColor)
                                             .withVideoLoggerCaller(loggerCaller)
                                             .withVideoEventListener(videoEventListener)
                                             .withStringResource(stringResource)
                                             .withStopEvent(stopEvent)
                                             .withRevealEvents(revealButtonsEvent, revealViewEvent)
                                             .withConsultId(consultId)
                                             .build();

                // Polling starts before setupVideoChat. setupVideoChat needs videoRoomManager
                // already built because it attaches its button listeners to it.
                setWaitingRoomPollingService();
                setupVideoChat();

                // All activity timers are stopped so that an idle timeout does not fire during the
                // call.
                mainAct.stopAllTimers();

                // Clear the app lockout while a video call is in progress.
                ApiInstance.setPref("pref_app_lockout", -1L);
            }
        },
        new Runnable() {
            @Override
            public void run() {
                // reset sender in case of failure
                if (sender != null) {
                    sender.stopActivityIndicatorView();
                }
                // false skips the connection error, because the permission callback has already
                // reported the denial in non-SDK mode.
                stopOnError(false);
            }
        }
        );
    }

    // endregion

    // region Service Management

    /**
     * Configure and start the polling service for the consultation status.
     */
    private void setWaitingRoomPollingService() {
        // Get configuration settings for polling.
        if (!configurePollingParams()) {
            return;
        }

        // The consult id and start time are written to preferences before the service starts.
        ApiInstance.setPref("pref_consult_id", consultId);

        Intent pollingIntent = new Intent(mainAct, WaitingRoomPollingService.class);

        // Record when polling started.
        ApiInstance.setPref("pref_waiting_room_polling_start", System.currentTimeMillis());

        mainAct.startService(pollingIntent);
        // The receiver is registered only on this path, after the service start. The unregister
        // calls elsewhere also run when it was never registered.
        LocalBroadcastManager.getInstance(mainAct).registerReceiver(consultStatusReceiver,
                new IntentFilter("consult_status_intent"));
    }

    /**
     * Set polling params based on remote configuration. Defaults to enabled, 20, 40, 120 and a failure coefficient
     * of 3 if no config is returned.
     */
    private boolean configurePollingParams() {
        // Returns false only when a config object is present and its "enable" flag is false. A
        // missing or non-object config writes the defaults and returns true.
        Object pollingConfig = Misc.screenDataObject(screenData, "status_polling_config");
        if (pollingConfig instanceof JSONObject) {
            JSONObject config = (JSONObject)pollingConfig;
            Logger.TDLogI(this, "WaitingRoomPolling config: " + config);

            // Keys absent from the config fall back to the same defaults as the else branch. For
            // example, {"interval_foreground":10} stores 10, 40, 120 and 3.0.
            boolean enabled = config.optBoolean("enable", Boolean.TRUE);
            if (!enabled) {
                return false;
            }

            int intervalFg = config.optInt("interval_foreground", 20);
            int intervalBg = config.optInt("interval_background", 40);
            int maxTime = config.optInt("max_polling_time", 120);
            float failureCoeff = (float)config.optDouble("failure_coefficient", 3.0);

            ApiInstance.setPref("pref_polling_config_foreground_delay", intervalFg);
            ApiInstance.setPref("pref_polling_config_background_delay", intervalBg);
            ApiInstance.setPref("pref_polling_max_time", maxTime);
            ApiInstance.setPref("pref_polling_config_failure_coeff", failureCoeff);
        } else {
            // The default branch stores long values while the configured branch stores ints. Code
            // reading these preferences must accept either type.
            ApiInstance.setPref("pref_polling_config_foreground_delay", 20L);
            ApiInstance.setPref("pref_polling_config_background_delay", 40L);
            ApiInstance.setPref("pref_polling_max_time", 120L);
            ApiInstance.setPref("pref_polling_config_failure_coeff", 3f);
        }

        return true;
    }

    // endregion

    private void setupVideoChat() {
        // show the spinner on the launch button
        if (sender instanceof CallToActionButton) {
            // Only a CallToActionButton sender gets a spinner and reports its center to the
            // manager. In that case user interaction stays disabled until revealViewEvent
            // re-enables it.
            sender.startActivityIndicatorView();
            VideoRoomManager.setLaunchButtonLocation(((CallToActionButton)sender).getSpinnerCenterLocation());
            ApiInstance.userInteractionEnabled = false;
        }

        // The header is hidden for the call and comes back only when a modal opens or the session
        // ends.
        manageSDKCustomHeader(false);
        ApiInstance.videoConsultRunning = true;

        videoRoomManager.setHangupButtonClickListener(v -> showEndCallConfirmationDialog());

        // The upload button gets a listener only when an "ImageUploadInfo" screen exists in the
        // loaded data.
        screenImageUpload = ApiInstance.data.getScreenByName("ImageUploadInfo");
        if (screenImageUpload != null) {
            videoRoomManager.setUploadButtonClickListener(v -> {
                BaseViewController vc = Screen.loadScreenByName(activity, screenImageUpload.name);
                // The member_id request parameter is carried over to the upload screen when this
                // screen has one.
                if (urlRequest.params.containsKey("member_id")) {
                    vc.urlRequest.params.put("member_id", urlRequest.params.get("member_id"));
                }
                modalScreenNameShowing = screenImageUpload.name;
                manageSDKCustomHeader(true);
                mainAct.navigationController.getTopController().navigationController.showModalScreen(vc, null);
                // Publishing is paused while the modal is open. onModalDismissed resumes it once
                // no modal remains.
                videoRoomManager.setPublishVideo(false);
            });
        }

        screenHelp = ApiInstance.data.getScreenByName("ConsultationHelpModal");
        if (screenHelp != null) {
            videoRoomManager.setHelpButtonClickListener(v -> {
                // The help modal reuses the controller registered for the screen's osController
                // and replaces its screenData before showing it.
                BaseViewController vc = mainAct.viewControllers.get(screenHelp.osController);
                vc.screenData = screenHelp;
                modalScreenNameShowing = screenHelp.name;
                manageSDKCustomHeader(true);
                mainAct.navigationController.getTopController().navigationController.showModalScreen(vc, null);
                videoRoomManager.setPublishVideo(false);
            });
        }



    }

    // Show or hide the header view and manage the top margin so that the video content isn't hidden behind the header view.
    private void manageSDKCustomHeader(boolean show) {
        manageSDKCustomHeader(show,null);
    }

    private void manageSDKCustomHeader(boolean show,String forModalScreen) {
        if (ApiInstance.headerView == null) {
            return;
        }
        if (show)
        {
            ApiInstance.headerView.setVisibility(View.VISIBLE);
            // The top margin is set to the header's layout height, so that height must be a fixed
            // value. MATCH_PARENT or WRAP_CONTENT would give a negative margin.
            int minHeight =  ApiInstance.headerView.getLayoutParams().height;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainAct.mainLayoutContainer.getLayoutParams();
            params.topMargin = minHeight;
        }
        else
        {
            // A hide tied to a modal is skipped when a different modal raised the header. A null
            // name on either side lets the hide through.
            if(forModalScreen != null && modalScreenNameShowing !=null && !forModalScreen.equals(modalScreenNameShowing)){
                return;
            }

            ApiInstance.headerView.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainAct.mainLayoutContainer.getLayoutParams();
            params.topMargin = 0;
            modalScreenNameShowing =null;

        }
    }

    private void stopOnError() {
        stopOnError(true);
    }

    private void stopOnError(boolean showError) {
        // Even with showError false, this does the full teardown: it restores the spinner,
        // receiver, header, pin block and flags, and finishes a standalone SDK activity.
        if (showError){
            mainAct.showError(ApiInstance.activityHelper.getLocalizedString("Error connecting to video call. Please try again later."));
        }

        if (sender != null) {
            sender.stopActivityIndicatorView();
        }

        unregisterConsultStatusReceiver();
        manageSDKCustomHeader(true);

        mainAct.pinBlock.setVisibility(View.VISIBLE);
        ApiInstance.videoConsultRunning = false;
        mainAct.activityDetected();
        // This screen's reference is cleared on the activity.
        activity.videoRoomViewController = null;
        isLoading = false;
        ApiInstance.userInteractionEnabled = true;

        if (Misc.isSdk() && Misc.isSdkStandaloneActivity(mainAct)) {
            mainAct.finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The receiver is unregistered and the running flag cleared, but the manager session is
        // not disconnected here.
        unregisterConsultStatusReceiver();
        ApiInstance.videoConsultRunning = false;
        mainAct.activityDetected();
    }

    // region Alert Views

    // Confirmation dialog for when a user selects the option to end the call.
    private void showEndCallConfirmationDialog() {
        // If there is a dialog defined for end call use that, otherwise show default
        for (TDDialog dialog : screenData.dialogs) {
            // A screen dialog named "exitDialog" takes precedence over the built-in yes/no alert.
            if (dialog.getName().equals("exitDialog")) {
                showExitDialog(dialog);
                return;
            }
        }

        ArrayList<Field> fields = new ArrayList<>();

        Field yes = new Field();
        yes.title = mainAct.getString(android.R.string.yes);
        yes.color = waitingRoomColor;
        yes.image = "icn-ok";
        yes.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                // The alert is dismissed first, then the configured exit actions run, then the
                // session disconnects.
                mainAct.dismissAlertView(true);
                runVideoRoomExitActions();
                disconnectSession(null);
            }
        };
        fields.add(yes);

        mainAct.showAlertView(null, null,
            ApiInstance.activityHelper.getLocalizedString("Are you sure you want to leave this Video visit?"), mainAct.getString(android.R.string.no),
            fields, false, null);
    }

    private void showExitDialog(TDDialog dialog) {
        // Find the exit button; if the survey should not be shown, make it just dismiss
        for (Field field : dialog.getFields()) {
            if (field.name.equals("exitButton")) {
                exitField = field;
                break;
            }
        }
        if (exitField != null) {
            // When the manager says no survey should follow, the exit button's action is changed
            // to "dismiss" on the shared field object before the dialog shows.
            if (!videoRoomManager.shouldShowSurvey()) {
                exitField.action.value = "dismiss";
            }
        }
        mainAct.showDialog(this, dialog);
    }

    private static final String EXIT_ACTIONS_KEY = "exit_actions";

    @Override
    public void handleAction(Action inputAction, Field field) {
        // Identity comparison: only the exact exit field object triggers the exit actions and the
        // disconnect. The action still goes to the parent handler afterwards.
        if (exitField != null && exitField == field) {
            runVideoRoomExitActions();
            disconnectSession(null);
        }

        super.handleAction(inputAction, field);
    }

    private void runVideoRoomExitActions() {
        // "exit_actions" must be a JSON array of action objects. Entries that fail to parse are
        // skipped, and any other value type runs nothing.
        Object exitActions = Misc.screenDataObject(screenData, EXIT_ACTIONS_KEY);
        if (exitActions instanceof JSONArray) {
            JSONArray actions = (JSONArray)exitActions;
            for (int i = 0; i < actions.length(); ++i) {
                Action action = ScreenParser.parseAction(actions.optJSONObject(i));
                if (action != null) {
                    Logger.TDLogI(this, "Video room exit action: " + action);
                    handleAction(action, null, true);
                }
            }
        }
    }

    // endregion

    // region Video callbacks

    /**
     * Ends the video session and leaves the screen.
     */
    public void disconnectSession(Runnable success) {
        // The pin block returns at once, while the disconnect itself may finish later through the
        // manager's callback.
        mainAct.pinBlock.setVisibility(View.VISIBLE);

        // Restore focus and accessibility handling of the root content container.
        if (mainAct.navigationController != null) {
            mainAct.navigationController.getRootContentContainer().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            mainAct.navigationController.getRootContentContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }

        unregisterConsultStatusReceiver();
        // Interaction stays disabled until onDisconnected re-enables it, or until the standalone
        // activity finishes.
        ApiInstance.userInteractionEnabled = false;
        manageSDKCustomHeader(true);

        Runnable onDisconnected = () -> {
                // A standalone SDK activity finishes with still transitions, and the success
                // runnable and flag resets are skipped. Otherwise the success runnable runs before
                // the flags are cleared.
                if (Misc.isSdk() && Misc.isSdkStandaloneActivity(mainAct)) {
                    mainAct.finish();
                    mainAct.overridePendingTransition(R.anim.gardafen_still0, R.anim.gardafen_still0);
                } else {
                    if (success != null) {
                        success.run();
                    }
                    activity.videoRoomViewController = null;
                    ApiInstance.videoConsultRunning = false;
                    mainAct.activityDetected();
                    isLoading = false;
                    ApiInstance.userInteractionEnabled = true;
                }
        };
        // Without a manager, as when onStart failed, the cleanup runs immediately.
        if (videoRoomManager != null) {
            videoRoomManager.disconnectSession(onDisconnected);
        } else {
            onDisconnected.run();
        }
    }

    private void unregisterConsultStatusReceiver() {
        LocalBroadcastManager.getInstance(mainAct).unregisterReceiver(consultStatusReceiver);
    }

    // endregion

    // region Activity callbacks

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        if (videoRoomManager != null) {
            videoRoomManager.onPause();
        }
    }

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        // Permissions are checked again on every resume. Revoking camera or microphone while the
        // app was in the background ends the session instead of resuming video.
        checkPermissions(
        new Runnable() {
            @Override
            public void run() {
                if (videoRoomManager != null) {
                    videoRoomManager.onResume();
                }
            }
        },
        new Runnable() {
            @Override
            public void run() {
                disconnectSession(null);
            }
        });
    }

    // endregion

    // region Waiting Room setup

    /** Set up views, carousel, and images. Once finished reveal views with animation and end loading spinners. */
    private void setUpWaitingRoom() {
        // hide loading spinners
        if (sender != null) {
            // The spinner stops even when there is no waiting room screen, which is the only work
            // done in that case.
            sender.stopActivityIndicatorView();
        }

        // Density converts dp to pixels. At density 2.0, the 20 dp margins below become
        // Math.round(20 * 2.0) = 40 px.
        final float scale = mainAct.getResources().getDisplayMetrics().density;
        if (waitingRoomScreen == null) {
            return;
        }

        waitingRoomContainer = new LinearLayout(activity);
        waitingRoomContainer.setOrientation(LinearLayout.VERTICAL);
        waitingRoomContainer.setBackgroundColor(Color.WHITE);
        // The container starts fully transparent and is faded in after its first layout.
        waitingRoomContainer.setAlpha(0);
        waitingRoomContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                          ViewGroup.LayoutParams.MATCH_PARENT));
        videoRoomManager.setWaitingRoomContainer(waitingRoomContainer);

        // Create views for the waiting room fields
        for (Field f : waitingRoomScreen.fields) {
            // Fields whose params include "TDFieldOptionIgnore" get no view.
            if (f.params.contains("TDFieldOptionIgnore")) {
                continue;
            }
            createViewForField(waitingRoomContainer, null, f);
            // Special handling needs margin layout params. A field whose view lacks them is added
            // without adjustments.
            if (f.view != null && f.view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)f.view.getLayoutParams();

                if (f.name.equals("consultStateText") && f.view instanceof TextView) {
                    waitingRoomStatus = (TextView)f.view;
                    waitingRoomStatus.setGravity(Gravity.CENTER);
                    waitingRoomStatus.setText(ApiInstance.activityHelper.getLocalizedString("Loading your visit status..."));
                    waitingRoomStatus.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Loading your visit status..."));

                    // Set next focus to publisher view. This allows accessibility reader to start at the top and read the main status text and focus here.
                    if(videoRoomManager != null) {
                        int pubViewId = videoRoomManager.getPublisherViewId();
                        // Forward and down focus go to the publisher view, while left and up point
                        // back at the status text itself.
                        waitingRoomStatus.setNextFocusForwardId(pubViewId);
                        waitingRoomStatus.setNextFocusDownId(pubViewId);
                    }

                    // Keep focus from moving left or up from the status text.
                    waitingRoomStatus.setNextFocusLeftId(waitingRoomStatus.getId());
                    waitingRoomStatus.setNextFocusUpId(waitingRoomStatus.getId());

                    // Move accessibility focus to the status text.
                    mainAct.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitingRoomStatus.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 800);

                    // some padding so status is visible
                    lp.topMargin = Math.round(20 * scale);
                    lp.bottomMargin = 0;
                } else if (f.name.equals("gardafenLogo")) {
                    lp.topMargin = Math.round(20 * scale);
                } else if (f.view instanceof CustomCarouselBase) {
                    waitingRoomCarousel = (CustomCarouselBase)f.view;
                    waitingRoomCarousel.setOnScrollListener(new CustomCarouselBase.OnScrollListener() {
                        @Override
                        public void onScroll() {
                            // Scrolling the carousel hides the call controls only until the user
                            // has interacted with the video UI.
                            if (!videoRoomManager.didUserStartInteraction()) {
                                videoRoomManager.hideUserControls();
                            }
                        }
                    });
                }
            }
        }

        waitingRoomContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {
                ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                animator.setDuration(750);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        waitingRoomContainer.setAlpha((float)animation.getAnimatedValue());
                    }
                });
                animator.start();
                // The listener removes itself, so the 750 ms fade runs on the first layout change
                // only.
                waitingRoomContainer.removeOnLayoutChangeListener(this);
            }
        });
    }

    // endregion

    public void onBackPressed() {
        // With no manager, or with controls already hidden, back asks to end the call. Otherwise
        // the first press only hides the controls.
        if (videoRoomManager == null || videoRoomManager.areControlButtonsHidden()) {
            // When back button is pressed we want to confirm user wants to end the call
            showEndCallConfirmationDialog();
        } else {
            videoRoomManager.hideUserControls();
            return;
        }
    }

    // Helpers
    public void onModalDismissed(String modalScreenName){
        // Publishing resumes only when no modal remains on the top controller. The header is
        // hidden only if this modal is the one that showed it.
        if (!mainAct.navigationController.getTopController().navigationController.showingModalScreen()) {
            if (videoRoomManager != null) {
                videoRoomManager.setPublishVideo(true);
            }
        }
        manageSDKCustomHeader(false,modalScreenName);

    }

    @Override
    public void onConfigurationChanged() {
        if (waitingRoomContainer != null) {
            // Only direct children that implement FieldValueHandler are told about the
            // configuration change. Nested views are not visited.
            for (int i = 0; i < waitingRoomContainer.getChildCount(); i++) {
                View v = waitingRoomContainer.getChildAt(i);
                if (v instanceof  FieldValueHandler) {
                    FieldValueHandler fv = (FieldValueHandler)v;
                    fv.onConfigurationChanged();
                }
            }
        }
    }
}
