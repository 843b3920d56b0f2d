/*
 * Polls a chat endpoint from a background thread while a chat screen is open. onStartCommand reads
 * a JSON configuration from the intent, sets the wait and timeout intervals, shows a foreground
 * notification on newer Android versions, parses the poll action and starts the worker once. The
 * worker repeatedly posts the action's data to the action's URL and hands each successful response
 * to the static chatViewController on that controller's main-thread handler. It stops when
 * required ApiInstance state or the controller is missing, when a chatPollingStop action arrives,
 * when the network is lost too long, or when responses stay empty or failing too long. The
 * volatile shouldRun flag is shared between the worker and onDestroy.
 */
package com.gardafen.members.sdk.utils;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatPollingService extends Service {

    /**
     * Intent extra key whose value is the JSON configuration string.
     */
    public static String INTENT_CHAT_POLLING_SERVICE = "intent_chat_polling_service";
    /**
     * Written by the worker and by onDestroy and read on each loop pass, so it is volatile.
     */
    private volatile boolean shouldRun = true;

    /**
     * Chat screen that receives responses and failure callbacks. While it is null the worker stops
     * at once.
     */
    public static ChatViewController chatViewController;
    /**
     * Time the network was first seen missing, or -1 while connected.
     */
    private long networkLostTime = -1;
    private long noResponseTime = -1;
    /**
     * Milliseconds since the first empty or failed response, or -1 after a response that carries
     * fields.
     */
    private long elapsedNoResponse = -1;
    /**
     * These three intervals are in seconds and are set by onStartCommand before the worker starts.
     */
    private int intervalNoConnectionWait;
    private int intervalNoResponseTimeout;
    private int intervalNoConnectionTimeout;

    private Action action;

    /**
     * Created with the service instance, so it can be started only once.
     */
    private Thread worker = new Thread((Runnable) () -> {
        while (shouldRun)
        {
            //check that we still have all the data
            if (ApiInstance.data==null)
            {
                // stopSelf leads to onDestroy, which clears shouldRun.
                stopSelf();
                break;
            }
            if (ApiInstance.apiKey ==null)
            {
                shouldRun=false;
                stopSelf();
                break;
            }
            if (ApiInstance.gardafenAPI==null)
            {
                shouldRun=false;
                stopSelf();
                break;
            }

            if (chatViewController==null)
            {
                shouldRun=false;
                stopSelf();
                break;
            }

            boolean isNetConnected = Misc.isNetworkAvailable(getApplicationContext());
            // This check comes before the connectivity result is used, so it measures from a loss
            // recorded on earlier passes. With the defaults of a 180 s timeout and 15 s waits,
            // about three minutes offline posts onNetworkFailure to the main thread and stops the
            // service.
            if (networkLostTime != -1 && (System.currentTimeMillis() - networkLostTime) > intervalNoConnectionTimeout * 1000)
            {
                final ChatViewController controller = chatViewController;
                if (controller!=null) {
                    controller.mainAct.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            controller.onNetworkFailure();
                        }
                    });

                }
                shouldRun=false;
                stopSelf();
                break;
            }

            // While offline, the pass records the first loss and waits instead of polling.
            if (!isNetConnected) {
                if (networkLostTime == -1)
                    networkLostTime = System.currentTimeMillis();
                try {
                    Thread.sleep(intervalNoConnectionWait * 1000);
                } catch (Exception e) {
                }
                continue;
            } else {
                // A working connection resets the loss timer.
                networkLostTime = -1;
            }
            //after this point we make the network request - this blocks until it returns
            long nowTime = System.currentTimeMillis();

            if (action==null)
                continue; //just loop again, maybe we'll get an action

            HashMap<String, Object> params = new HashMap<>();
            try {
                // The action's data is sent as POST parameters to the URL in action.value. If the
                // conversion fails, the request goes out with no parameters.
                params.putAll(JSON.toMap(action.data));
            }
            catch (Exception e)
            {
                //shouldn't happen;
            }

            Logger.TDLogI(this, " sending poll request with params: " + params);
            // Blocks until the call returns. first is the success flag and second the body, which
            // is a JSONObject on success.
            Pair<Boolean, Object> resp = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, action.value, params, false);
            Logger.TDLogI(this, resp.first + " response time: " + (System.currentTimeMillis() - nowTime));
            //we need to stop the service asap if shouldRun goes false;


            if (!shouldRun)
            {
                // onDestroy may clear the flag while the call is in flight; the response is then
                // dropped instead of being delivered to a closing screen.
                Logger.TDLogW(this, "shouldRun=false, exiting! ");
                return;
            }

            // The member may have left the chat while the poll was in flight: the loop's check then stops.
            final BaseViewController chat = chatViewController;
            if (chat == null) continue;
            if (resp.first)
            {
                final URLResponse response = new URLResponse(chat.mainAct, (JSONObject) resp.second);
                for (Action a : response.responseActions)
                {
                    // A stop action clears the flag and stops the service, but this response is
                    // still delivered. The loop then exits at its next check.
                    if (a.type.equals("chatPollingStop")){
                        shouldRun=false;
                        stopSelf();
                    }
                }
                Logger.TDLogI(this, " response success, received "+ response.responseFields.size()+ " fields");

                //check number of fields received
                if (response.responseFields.size() > 0) {
                    // Any response that carries fields resets both no-response timers.
                    noResponseTime = -1;
                    elapsedNoResponse = -1;
                } else {
                    //record the first moment there was no response
                    if (noResponseTime == -1)
                        noResponseTime = System.currentTimeMillis();
                    // With a first empty response at t and another at t+60 s, elapsedNoResponse is
                    // 60,000 ms.
                    elapsedNoResponse = System.currentTimeMillis() - noResponseTime;
                }
                // handle fields
                // The worker runs off the main thread, so UI work is posted to the activity's
                // handler.
                chat.mainAct.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            chat.actionSuccessCompletion(response);
                        }
                    });


            } else {
                // A failed call starts the timer and waits one no-connection interval before
                // retrying. A successful call is followed by the next poll without a pause.
                Logger.TDLogE(this, " response FAILED: " + resp.second);

                if (noResponseTime == -1)
                    noResponseTime = System.currentTimeMillis();

                try {
                    Thread.sleep(intervalNoConnectionWait * 1000);
                } catch (Exception e) {
                }

                elapsedNoResponse = System.currentTimeMillis() - noResponseTime;

            }
            Logger.TDLogI(this, " elapsedNoResponse: " + elapsedNoResponse );
            // With the default 300 s, five minutes of only empty or failed responses posts
            // onNoResponse and stops the service.
            if (elapsedNoResponse != -1 && elapsedNoResponse > (intervalNoResponseTimeout * 1000)) {
                final ChatViewController controller = chatViewController;
                if (controller!=null)
                    controller.mainAct.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            controller.onNoResponse();
                        }
                    });
                shouldRun=false;
                stopSelf();
                break;
            }

        }

    } , "td__chatPolling");

    /*
    Android service runs on main thread, whereas we need most of this stuff to be off-main thread, if possible
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers a null intent
        final String str = intent != null ? intent.getStringExtra(INTENT_CHAT_POLLING_SERVICE) : null;
        JSONObject json = null;
        try {
            if (str != null)
                json = new JSONObject(str);
        } catch (JSONException e) {
        }
        // Without a valid configuration nothing is started, and the service is not restarted.
        if (json==null)
            return START_NOT_STICKY;

        // Defaults are a 15 s wait, a 300 s no-response timeout and a 180 s no-connection timeout.
        intervalNoConnectionWait = json.optInt("interval_no_connection_wait", 15);
        intervalNoResponseTimeout = json.optInt("interval_no_response_timeout", 5 * 60);
        intervalNoConnectionTimeout = json.optInt("interval_no_connection_timeout", 3 * 60);

        // From Android 8 a started service needs a foreground notification. Its body text may be
        // null when the key is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "NOTIFICATION_CHANNEL_ID_USER_SESSION";
            String notificationBodyText = json.optString("notification_chat_in_progress", null);
            Notification notification = Misc.createForegroundNotification(getApplicationContext(), channelId, notificationBodyText);
            startForeground(3, notification);
        }

        action = ScreenParser.parseAction(json.optJSONObject("action"));
        Logger.TDLogI(this, " chat polling service started, action: " + action);

        try {
            // Later start commands still replace the intervals and the action, but the thread
            // starts only the first time; further starts throw IllegalThreadStateException, which
            // is logged.
            worker.start();
        } catch (IllegalThreadStateException ex)
        {
            Logger.TDLogE(this, " worker thread already started. ");
        }


        // Sticky, so the system may restart the service with a null intent, which then returns at
        // the configuration check.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.TDLogI(this, " chat polling service stopped");
        // The worker notices the cleared flag at the top of the loop or after an in-flight request
        // returns.
        shouldRun=false;
    }
}
