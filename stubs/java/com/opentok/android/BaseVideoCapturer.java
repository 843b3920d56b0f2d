/*
 * Part of the stand-in for a video service (see Session): the base of a camera capturer. The publisher
 * starts it while its stream is published, and the frames it provides go to the publisher's renderer.
 */
package com.opentok.android;

import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public abstract class BaseVideoCapturer {
    public static final int NV21 = ImageFormat.NV21;

    public interface CaptureSwitch {
        void cycleCamera();
        int getCameraIndex();
        void swapCamera(int cameraId);
    }

    public static class CaptureSettings {
        public int format;
        public int width;
        public int height;
        public int fps;
        public int expectedDelay;
    }

    PublisherKit publisher;

    public abstract void init();
    public abstract int startCapture();
    public abstract int stopCapture();
    public abstract void destroy();
    public abstract boolean isCaptureStarted();
    public abstract CaptureSettings getCaptureSettings();
    public abstract void onPause();
    public abstract void onResume();

    public void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation, boolean mirrorX) {
        PublisherKit p = publisher;
        if (p == null || p.renderer == null || p.getStream() == null) return;
        p.renderer.onFrame(new BaseVideoRenderer.Frame(ByteBuffer.wrap(data), format, width, height, rotation, mirrorX));
    }
}
