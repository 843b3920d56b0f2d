/*
 * Stand-in for a video service (OpenTok): the served 2.15.3 AAR is only a facade over a native part
 * that no registry serves. This package has only the members the app calls, and no media flows:
 * connect() reports the session connected, publish() creates the member's own stream, disconnect()
 * reports it disconnected. Callbacks arrive on the main thread, as the service's do.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Session {
    public interface SessionListener {
        void onConnected(Session session);
        void onDisconnected(Session session);
        void onStreamReceived(Session session, Stream stream);
        void onStreamDropped(Session session, Stream stream);
        void onError(Session session, OpentokError error);
    }

    public interface ReconnectionListener {
        void onReconnecting(Session session);
        void onReconnected(Session session);
    }

    public interface ArchiveListener {
        void onArchiveStarted(Session session, String id, String name);
        void onArchiveStopped(Session session, String id);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);
        void onConnectionDestroyed(Session session, Connection connection);
    }

    public static class Builder {
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    /** Runs r on the main thread, where the service's callbacks arrive. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private final String sessionId;
    private SessionListener sessionListener;
    private Connection connection;
    private PublisherKit publisher;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    // No other member joins, reconnects or archives here, so these listeners are never called.
    public void setReconnectionListener(ReconnectionListener listener) {}

    public void setArchiveListener(ArchiveListener listener) {}

    public void setConnectionListener(ConnectionListener listener) {}

    public void connect(String token) {
        if (token == null || token.isEmpty()) {
            post(() -> {
                if (sessionListener != null)
                    sessionListener.onError(this, new OpentokError(OpentokError.ErrorCode.ConnectionFailed, "No token"));
            });
            return;
        }
        connection = new Connection(UUID.randomUUID().toString(), null);
        post(() -> {
            if (sessionListener != null) sessionListener.onConnected(this);
        });
    }

    public void disconnect() {
        if (connection == null) return;
        if (publisher != null) unpublish(publisher);
        connection = null;
        post(() -> {
            if (sessionListener != null) sessionListener.onDisconnected(this);
        });
    }

    public void onPause() {
        if (publisher != null) publisher.pause(true);
    }

    public void onResume() {
        if (publisher != null) publisher.pause(false);
    }

    /** The member's own stream, on this session's connection. */
    public void publish(PublisherKit publisherKit) {
        publisher = publisherKit;
        Stream stream = new Stream(connection);
        publisherKit.start(stream);
        post(() -> {
            if (publisherKit.listener != null) publisherKit.listener.onStreamCreated(publisherKit, stream);
        });
    }

    public void unpublish(PublisherKit publisherKit) {
        Stream stream = publisherKit.getStream();
        if (stream == null) return;
        publisherKit.start(null);
        if (publisher == publisherKit) publisher = null;
        post(() -> {
            if (publisherKit.listener != null) publisherKit.listener.onStreamDestroyed(publisherKit, stream);
        });
    }

    public void subscribe(SubscriberKit subscriberKit) {
        subscriberKit.session = this;
        post(() -> {
            if (subscriberKit.listener != null) subscriberKit.listener.onConnected(subscriberKit);
        });
    }

    public void unsubscribe(SubscriberKit subscriberKit) {
        post(() -> {
            if (subscriberKit.listener != null) subscriberKit.listener.onDisconnected(subscriberKit);
        });
    }
}
