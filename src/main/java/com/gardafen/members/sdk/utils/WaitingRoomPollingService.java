/*
 * Keeps polling the server for one consultation's status from a background Service. onCreate
 * starts a single worker thread whose loop fetches the status, broadcasts it locally as
 * CONSULT_STATUS_INTENT and, while the app is in the background with no video consult running,
 * records a waiting-room action and posts a notification for a changed status. The wait between
 * polls depends on whether the main activity is resumed and grows after a failed request. The loop
 * stops the service when API state is missing, the consult is completed or cancelled, or polling
 * has run past the configured limit; onDestroy ends the loop.
 */
package com.gardafen.members.sdk.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;

import org.json.JSONObject;

public final class WaitingRoomPollingService extends Service {
    /**
     * Statuses are compared case-insensitively against the response's consult_status.
     */
    public static final String CONSULT_STATUS_LOCKED = "Locked";
    public static final String CONSULT_STATUS_REQUESTED = "Requested";
    public static final String CONSULT_STATUS_STARTED = "Started";
    public static final String CONSULT_STATUS_COMPLETED = "Completed";
    public static final String CONSULT_STATUS_CANCELLED = "Cancelled";
    /**
     * Action of the local broadcast; the INTENT_EXTRA_* keys name its extras.
     */
    public static final String CONSULT_STATUS_INTENT = "consult_status_intent";
    public static final String INTENT_EXTRA_STATUS_TEXT = "status_text";
    public static final String INTENT_EXTRA_CONSULTATION_ID = "consultation_id";
    public static final String INTENT_EXTRA_MEMBER_ID = "member_id";
    public static final String INTENT_EXTRA_CONSULT_STATUS = "consult_status";
    /**
     * Set to the consultation id when a changed, still-open status arrives in the background; -1
     * until then, and static so it outlives this service instance.
     */
    public static int waitingRoomAction = -1;
    public static final int INIT_POLLING_DELAY_FOREGROUND_SECONDS = 20;
    public static final int INIT_POLLING_DELAY_BACKGROUND_SECONDS = 40;
    public static final float POLLING_DELAY_FAILURE_COEFF = 3.0F;
    public static final int MAX_POLLING_TIME_MINUTES = 120;
    /**
     * Volatile because onDestroy writes it on the main thread while the worker reads it.
     */
    private volatile boolean shouldRun = true;
    private long maxPollingTime() {
        // The limit is stored in minutes; the default 120 gives 120 * 1000 * 60 = 7,200,000 ms.
        long config_time = ApiInstance.getPref("pref_polling_max_time", (long) MAX_POLLING_TIME_MINUTES);
        return config_time * 1000 * 60;
    }

    private long pollingDelay() {
        // Background delay only when the main activity isn't resumed and no video consult runs;
        // defaults are 20 s foreground and 40 s background, returned in ms.
        return (!MainActivity.isMainActResumed && !ApiInstance.videoConsultRunning)
                ? pollingDelayBackground()
                : pollingDelayForeground();
    }

    private long pollingDelayForeground() {
        long config_delay = ApiInstance.getPref("pref_polling_config_foreground_delay", (long) INIT_POLLING_DELAY_FOREGROUND_SECONDS);
        return config_delay * 1000;
    }

    private long pollingDelayBackground() {
        long config_delay = ApiInstance.getPref("pref_polling_config_background_delay", (long) INIT_POLLING_DELAY_BACKGROUND_SECONDS);
        return config_delay * 1000;
    }

    private float pollingDelayFailureCoefficient() {
        // Multiplier applied to the delay after a request returns null, default 3.0.
        return ApiInstance.getPref("pref_polling_config_failure_coeff", POLLING_DELAY_FAILURE_COEFF);
    }

    /**
     * Created with the instance and started once in onCreate; each return from run ends the thread
     * after stopSelf.
     */
    private Thread worker = new Thread(new Runnable() {
        public void run() {
            while (shouldRun) {
                // Read at the start of each iteration, so a switch between foreground and
                // background applies from the next sleep.
                long delay = pollingDelay();

                if (ApiInstance.data == null) {
                    stopSelf();
                    return;
                }

                Logger.TDLogI(this, "WaitingRoomPollingService polling: ApiInstance.videoConsultRunning: " + ApiInstance.videoConsultRunning);

                if (ApiInstance.apiKey == null) {
                    stopSelf();
                    return;
                }

                // The API object is fetched again every iteration with the current key.
                ApiInstance.gardafenAPI = GardafenAPI.getInstance(getApplicationContext(), ApiInstance.apiKey);
                // A missing stored id gives the string "-1"; when Misc.isSdk() is true, a set
                // pollingConsultId takes precedence.
                String consultId = ApiInstance.getPref("pref_consult_id", (long) -1) + "";
                if (Misc.isSdk() && ApiInstance.pollingConsultId != -1) {
                    consultId = "" + ApiInstance.pollingConsultId;
                }
                Logger.TDLogI(this, "WaitingRoomPollingService polling for consult_id: " + consultId);

                if (ApiInstance.gardafenAPI != null) {
                    // Runs on the worker thread; the loop waits for the response before sleeping.
                    JSONObject res = ApiInstance.gardafenAPI.getConsultStatus(consultId);
                    Logger.TDLogI(this, "WaitingRoomPollingService response: " + res);

                    if (res != null) {
                        Intent localIntent = new Intent(CONSULT_STATUS_INTENT);
                        String consultStatus = res.optString("consult_status");
                        String statusText = res.optString("status_text");
                        String messageText = res.optString("message_text");
                        int consultationId = res.optInt("consultation_id");
                        Logger.TDLogI(this, "WaitingRoomPollingService consultStatus: " + consultStatus);

                        localIntent.putExtra(INTENT_EXTRA_STATUS_TEXT, statusText);
                        localIntent.putExtra(INTENT_EXTRA_CONSULTATION_ID, consultationId);
                        localIntent.putExtra(INTENT_EXTRA_MEMBER_ID, res.optInt("member_id"));
                        localIntent.putExtra(INTENT_EXTRA_CONSULT_STATUS, consultStatus);

                        // only act if no video consult is running, the app is in the background, the consult isn't
                        // requested and the consult status differs from the last stored one; the sdk shows no notification
                        String prevConsultStatus = ApiInstance.getPref("pref_consult_status", "");
                        // Comparing with the stored status allows one notification per status
                        // change; when Misc.isSdk() is true the status is never stored, so
                        // waitingRoomAction is set again on every poll that meets the other
                        // checks.
                        if (!ApiInstance.videoConsultRunning && !MainActivity.isMainActResumed && !consultStatus.equalsIgnoreCase(CONSULT_STATUS_REQUESTED) && !consultStatus.equalsIgnoreCase(prevConsultStatus)) {
                            if (!consultStatus.equalsIgnoreCase(CONSULT_STATUS_CANCELLED) && !consultStatus.equalsIgnoreCase(CONSULT_STATUS_COMPLETED)) {
                                waitingRoomAction = consultationId;
                            }
                            if (!Misc.isSdk()) {
                                Logger.TDLogI(this, "WaitingRoomPollingService setting notification...");
                                String notificationText = messageText.isEmpty() ? statusText : messageText;
                                try {
                                    // Resolved by name at runtime; if the class is absent the
                                    // exception is caught below and the status is not stored, so
                                    // the next poll tries again.
                                    Class activity = Class.forName("com.gardafen.members.AppMainActivity");
                                    String notificationTitle = getString(R.string.gardafen_app_name);
                                    Notification notif = ApiInstance.activityHelper.createNotification(
                                            notificationTitle,
                                            notificationText,
                                            getApplicationContext(),
                                            activity,
                                            null,
                                            false,
                                            "NOTIFICATION_CHANNEL_ID_GENERAL"
                                    );
                                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    // Fixed id 1, so each new notification replaces the previous
                                    // one.
                                    mNotificationManager.notify(1, notif);

                                    // store status since we already sent a notification for it
                                    ApiInstance.setPref("pref_consult_status", consultStatus);
                                } catch (Exception exc) {
                                    Logger.TDLogI(this, "WaitingRoomPollingService notification failed: " + exc);
                                }
                            }
                        }

                        // Sent for every non-null response, whatever the notification checks
                        // decided.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);

                        // stop polling after a consult is completed or cancelled
                        if (consultStatus.equalsIgnoreCase(CONSULT_STATUS_COMPLETED) || consultStatus.equalsIgnoreCase(CONSULT_STATUS_CANCELLED)) {
                            // Stops only after the broadcast, so receivers still get the final
                            // status.
                            stopSelf();
                            return;
                        }
                    } else {
                        // should not hit the server as often in this case
                        delay = (long) (delay * pollingDelayFailureCoefficient());
                        // Example: a background delay of 40000 ms with coefficient 3.0 waits
                        // 120000 ms before the next try.
                        Logger.TDLogI(this, "api call failure, polling delay: " + delay + ", coeff: " + pollingDelayFailureCoefficient());
                    }

                    // measure time in minutes to prevent forever polling
                    if (ApiInstance.videoConsultRunning) {
                        // reset the polling start time while a video consult is running
                        ApiInstance.setPref("pref_waiting_room_polling_start", System.currentTimeMillis());
                    } else {
                        // With no stored start time the default 0 makes the elapsed time exceed
                        // the limit, so polling stops on this check.
                        long _pollingStartTime = ApiInstance.getPref("pref_waiting_room_polling_start", (long) 0);
                        long pollingTimeMillis = System.currentTimeMillis() - _pollingStartTime;
                        float pollingForTimeMinutes = pollingTimeMillis / 1000.0F / 60.0F;
                        Logger.TDLogI(this, "WaitingRoomPollingService: polling for " + pollingForTimeMinutes + " minutes");
                        // Elapsed time counts from the last poll that saw a video consult running,
                        // or from whenever the start time was stored.
                        if (pollingTimeMillis > maxPollingTime()) {
                            Logger.TDLogI(this, "WaitingRoomPollingService stopped polling over time limit");
                            stopSelf();
                            return;
                        }
                    }

                    // delay between polls
                    try {
                        // onDestroy clears shouldRun and interrupts this sleep; the loop checks
                        // it after the current request finishes.
                        Thread.sleep(delay);
                    } catch (Exception exc) {
                    }
                } else {
                    // No API instance is available, so the service ends.
                    stopSelf();
                    return;
                }
            }
        }
    }, "td__waitingRoomPolling");

    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding returns no interface; results go out only as local broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent api_data, int flags, int startId) {
        // Sticky, so the system recreates the service after killing it; repeated start commands
        // start no extra worker because the thread starts in onCreate.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        worker.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag ends the loop at its next check and the interrupt cuts a pending sleep short.
        shouldRun = false;
        worker.interrupt();
    }
}
