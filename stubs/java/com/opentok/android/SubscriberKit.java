/*
 * Part of the stand-in for a video service (see Session): a subscription to another member's stream.
 * No media flows, so its view stays blank and no video or stats callbacks come.
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {
    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);
        void onVideoDisabled(SubscriberKit subscriber, String reason);
        void onVideoEnabled(SubscriberKit subscriber, String reason);
        void onVideoDisableWarning(SubscriberKit subscriber);
        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);
        void onDisconnected(SubscriberKit subscriber);
        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface StreamListener {
        void onDisconnected(SubscriberKit subscriber);
        void onReconnected(SubscriberKit subscriber);
    }

    public interface VideoStatsListener {
        void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
    }

    public interface AudioStatsListener {
        void onAudioStats(SubscriberKit subscriber, SubscriberAudioStats stats);
    }

    public static class SubscriberAudioStats {
        public double timeStamp;
        public int audioBytesReceived;
    }

    public static class SubscriberVideoStats {
        public double timeStamp;
        public int videoBytesReceived;
    }

    private final Stream stream;
    private final View view;
    Session session;
    SubscriberListener listener;

    SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        this.view = new View(context);
    }

    public View getView() {
        return view;
    }

    public Stream getStream() {
        return stream;
    }

    public Session getSession() {
        return session;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.listener = listener;
    }

    // No video arrives: nothing to scale, and no video, stream or stats events to report.
    public void setStyle(String key, String value) {}

    public void setVideoListener(VideoListener listener) {}

    public void setStreamListener(StreamListener listener) {}

    public void setVideoStatsListener(VideoStatsListener listener) {}

    public void setAudioStatsListener(AudioStatsListener listener) {}
}
