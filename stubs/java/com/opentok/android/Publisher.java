/* Part of the stand-in for a video service (see Session): a publisher built with its renderer and capturer. */
package com.opentok.android;

import android.content.Context;

/**
 * Builds a publisher from an optional renderer and capturer; cycleCamera switches only a capturer
 * that implements CaptureSwitch, and nothing here ever calls the listener's onCameraError.
 */
public class Publisher extends PublisherKit {
    public interface CameraListener {
        void onCameraChanged(Publisher publisher, int newCameraId);
        void onCameraError(Publisher publisher, OpentokError error);
    }

    public static class Builder {
        private final Context context;
        private BaseVideoRenderer renderer;
        private BaseVideoCapturer capturer;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder renderer(BaseVideoRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, renderer, capturer);
        }
    }

    private CameraListener cameraListener;

    Publisher(Context context, BaseVideoRenderer renderer, BaseVideoCapturer capturer) {
        super(context, renderer, capturer);
    }

    public void setCameraListener(CameraListener listener) {
        cameraListener = listener;
    }

    /** Switches a capturer that can switch, then reports the new camera on the main thread. */
    public void cycleCamera() {
        if (!(capturer instanceof BaseVideoCapturer.CaptureSwitch)) return;
        BaseVideoCapturer.CaptureSwitch captureSwitch = (BaseVideoCapturer.CaptureSwitch) capturer;
        captureSwitch.cycleCamera();
        int cameraId = captureSwitch.getCameraIndex();
        Session.post(() -> {
            if (cameraListener != null) cameraListener.onCameraChanged(this, cameraId);
        });
    }
}
