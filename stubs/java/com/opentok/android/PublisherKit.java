/*
 * Part of the stand-in for a video service (see Session): the member's own camera and microphone.
 * The capturer runs while the stream is published and its frames go to the renderer; nothing is sent.
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);
        void onStreamDestroyed(PublisherKit publisher, Stream stream);
        void onError(PublisherKit publisher, OpentokError error);
    }

    public interface AudioStatsListener {
        void onAudioStats(PublisherKit publisher, PublisherAudioStats[] stats);
    }

    public interface VideoStatsListener {
        void onVideoStats(PublisherKit publisher, PublisherVideoStats[] stats);
    }

    public static class PublisherAudioStats {
        public double timeStamp;
        public long audioBytesSent;
    }

    public static class PublisherVideoStats {
        public double timeStamp;
        public long videoBytesSent;
    }

    final BaseVideoRenderer renderer;
    final BaseVideoCapturer capturer;
    private final View view;
    PublisherListener listener;
    private Stream stream;

    PublisherKit(Context context, BaseVideoRenderer renderer, BaseVideoCapturer capturer) {
        this.renderer = renderer;
        this.capturer = capturer;
        this.view = renderer != null ? renderer.getView() : new View(context);
        if (capturer != null) capturer.publisher = this;
    }

    public View getView() {
        return view;
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    public Stream getStream() {
        return stream;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    // Nothing is sent, so there is no audio to mute and there are no stats to report.
    public void setPublishAudio(boolean publishAudio) {}

    public void setAudioStatsListener(AudioStatsListener listener) {}

    public void setVideoStatsListener(VideoStatsListener listener) {}

    public void setPublishVideo(boolean publishVideo) {
        if (renderer != null) renderer.onVideoPropertiesChanged(publishVideo);
    }

    /** Publishing starts the capturer; a null stream (unpublished) stops it. */
    void start(Stream stream) {
        this.stream = stream;
        if (capturer == null) return;
        if (stream != null) {
            capturer.init();
            capturer.startCapture();
        } else {
            capturer.stopCapture();
        }
    }

    void pause(boolean paused) {
        if (paused) {
            if (capturer != null) capturer.onPause();
            if (renderer != null) renderer.onPause();
        } else {
            if (capturer != null) capturer.onResume();
            if (renderer != null) renderer.onResume();
        }
    }
}
