/*
 * Reports video-call events to a supplied callback on a dedicated background thread. Each log
 * method turns a fixed status code into a one-entry map, or, for subscriber statistics, takes the
 * maps compiled by VideoStatManager; performAPICall then adds the conference JWT and posts the
 * submission to a Handler on this thread's looper. The constructor starts the thread and creates
 * that Handler, so the callback's submitData runs on this thread rather than the caller's, one map
 * at a time in the order posted.
 */
package com.gardafen.members.sdk.internal;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

public final class VideoLogger extends HandlerThread {
    /**
     * Keys written into submitted maps: the JWT entry is added by performAPICall to every map, the
     * status code only by performAPICallWithLogCode.
     */
    private static final String kJwtDictKey = "jwt";
    private static final String kLogCodeDictKey = "log_status_cd";

    /**
     * Status codes sent under log_status_cd, one per log method below; they are passed through
     * unchanged, so editing one changes what is reported.
     */
    private static final String kSessionArchiveStartedCode = "SESSION_ARCHIVE_STARTED";
    private static final String kSessionArchiveStoppedCode = "SESSION_ARCHIVE_STOPPED";
    private static final String kSessionConnectionCreatedCode = "SESSION_CONNECTION_CREATED";
    private static final String kSessionConnectionDestroyedCode = "SESSION_CONNECTION_DESTROYED";
    private static final String kSessionConnectedCode = "SESSION_SESSION_CONNECTED";
    private static final String kSessionDisconnectedCode = "SESSION_SESSION_DISCONNECTED";
    private static final String kSessionReconnectedCode = "SESSION_SESSION_RECONNECTED";
    private static final String kSessionReconnectingCode = "SESSION_SESSION_RECONNECTING";
    private static final String kSessionStreamCreatedCode = "SESSION_STREAM_CREATED";
    private static final String kSessionStreamDestroyedCode = "SESSION_STREAM_DESTROYED";
    private static final String kSessionErrorCode = "SESSION_ERROR";

    private static final String kPublisherStreamCreatedCode = "PUBLISHER_STREAM_CREATED";
    private static final String kPublisherStreamDestroyedCode = "PUBLISHER_STREAM_DESTROYED";
    private static final String kPublisherErrorCode = "PUBLISHER_ERROR";

    private static final String kSubscriberConnectedCode = "SUBSCRIBER_CONNECTED";
    private static final String kSubscriberDisconnectedCode = "SUBSCRIBER_DISCONNECTED";
    private static final String kSubscriberReconnectedCode = "SUBSCRIBER_RECONNECTED";
    private static final String kSubscriberVideoDisabledCode = "SUBSCRIBER_VIDEO_DISABLED";
    private static final String kSubscriberVideoDisableWarningCode = "SUBSCRIBER_VIDEO_DISABLE_WARNING";
    private static final String kSubscriberVideoDisableWarningLiftedCode = "SUBSCRIBER_VIDEO_DISABLE_WARNING_LIFTED";
    private static final String kSubscriberVideoEnabledCode = "SUBSCRIBER_VIDEO_ENABLED";
    private static final String kSubscriberErrorCode = "SUBSCRIBER_ERROR";

    /**
     * Sent with every submission; set once in the constructor and never changed, so all events
     * from one instance carry the same token.
     */
    private String conferenceJWT = "";

    /**
     * Created lazily by getHandler and cached; it is bound to this thread's looper, so anything
     * posted to it runs on this thread.
     */
    private Handler handler;

    /**
     * Receives each finished map on the logger thread, not on the thread that called the log
     * method.
     */
    public interface VideoLoggerCaller {
        void submitData(HashMap<String, Object> postParams);
    }

    private VideoLoggerCaller videoLoggerCaller;

    /**
     * A null caller turns every log method into a no-op, because both submit paths return early on
     * it.
     */
    VideoLogger(String jwtToken, VideoLoggerCaller videoLoggerCaller) {
        super("td__VideoLogger");

        this.conferenceJWT = jwtToken;
        this.videoLoggerCaller = videoLoggerCaller;

        // start() must come before getHandler: getLooper waits for the started thread to prepare
        // its looper and returns null if the thread is not running, so this order lets the Handler
        // exist before any log call.
        start();
        getHandler();
    }

    /**
     * Returns the cached Handler, otherwise builds one on this thread's looper; it returns null
     * when no looper is available, which makes performAPICall drop the event instead of throwing.
     */
    private Handler getHandler() {
        if (handler != null) {
            return handler;
        }
        Looper looper = getLooper();
        if (looper == null) {
            return null;
        }
        handler = new Handler(looper);
        return handler;
    }

    void logSessionArchiveStarted() {
        performAPICallWithLogCode(kSessionArchiveStartedCode);
    }

    void logSessionArchiveStopped() {
        performAPICallWithLogCode(kSessionArchiveStoppedCode);
    }

    void logSessionConnectionCreated() {
        performAPICallWithLogCode(kSessionConnectionCreatedCode);
    }

    void logSessionConnectionDestroyed() {
        performAPICallWithLogCode(kSessionConnectionDestroyedCode);
    }

    void logSessionConnected() {
        performAPICallWithLogCode(kSessionConnectedCode);
    }

    void logSessionDisconnected() {
        performAPICallWithLogCode(kSessionDisconnectedCode);
    }

    void logSessionReconnected() {
        performAPICallWithLogCode(kSessionReconnectedCode);
    }

    void logSessionReconnecting() {
        performAPICallWithLogCode(kSessionReconnectingCode);
    }

    void logSessionStreamCreated() {
        performAPICallWithLogCode(kSessionStreamCreatedCode);
    }

    void logSessionStreamDestroyed() {
        performAPICallWithLogCode(kSessionStreamDestroyedCode);
    }

    void logSessionError() {
        performAPICallWithLogCode(kSessionErrorCode);
    }

    void logPublisherStreamCreated() {
        performAPICallWithLogCode(kPublisherStreamCreatedCode);
    }

    void logPublisherStreamDestroyed() {
        performAPICallWithLogCode(kPublisherStreamDestroyedCode);
    }

    void logPublisherError() {
        performAPICallWithLogCode(kPublisherErrorCode);
    }

    /**
     * compileData empties the manager's sessions, so each session's statistics are submitted once;
     * every session becomes its own submission, and a manager with no sessions sends nothing.
     */
    void logSubscriberStats(VideoStatManager manager) {
        ArrayList<HashMap<String, Object>> stats = manager.compileData();
        for (HashMap<String, Object> stat : stats)
            performAPICall(stat);
    }

    void logSubscriberConnected() {
        performAPICallWithLogCode(kSubscriberConnectedCode);
    }

    void logSubscriberDisconnected() {
        performAPICallWithLogCode(kSubscriberDisconnectedCode);
    }

    void logSubscriberReconnected() {
        performAPICallWithLogCode(kSubscriberReconnectedCode);
    }

    void logSubscriberVideoDisabled() {
        performAPICallWithLogCode(kSubscriberVideoDisabledCode);
    }

    void logSubscriberVideoDisableWarning() {
        performAPICallWithLogCode(kSubscriberVideoDisableWarningCode);
    }

    void logSubscriberVideoDisableWarningLifted() {
        performAPICallWithLogCode(kSubscriberVideoDisableWarningLiftedCode);
    }

    void logSubscriberVideoEnabled() {
        performAPICallWithLogCode(kSubscriberVideoEnabledCode);
    }

    void logSubscriberError() {
        performAPICallWithLogCode(kSubscriberErrorCode);
    }

    /**
     * Wraps a code in a fresh single-entry map; a null caller or a null or empty code sends
     * nothing.
     */
    private void performAPICallWithLogCode(String logCode) {
        if (videoLoggerCaller == null || logCode == null || logCode.isEmpty())
            return;

        HashMap<String, Object> postParams = new HashMap<String, Object>();
        postParams.put(kLogCodeDictKey, logCode);
        performAPICall(postParams);
    }

    /**
     * Shared end of both paths: null or empty maps are skipped, the JWT is put into the given map
     * itself, and the map is handed to the logger thread.
     */
    private void performAPICall(final HashMap<String, Object> postParams) {
        if (videoLoggerCaller == null || postParams == null || postParams.isEmpty())
            return;

        Handler handler = getHandler();
        if (handler == null) {
            return;
        }

        // Added here rather than where each map is built, so statistics maps from VideoStatManager
        // carry the token too; an existing jwt entry would be replaced.
        postParams.put(kJwtDictKey, conferenceJWT);

        // The post only queues the submission; the calling thread returns at once and the callback
        // runs later on the logger thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                videoLoggerCaller.submitData(postParams);
            }
        });
    }
}
