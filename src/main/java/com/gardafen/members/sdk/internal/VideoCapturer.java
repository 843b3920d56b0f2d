/*
 * Streams camera frames to the video publisher through Camera2, converting each YUV_420_888 image
 * to NV21 before handing it on. init starts a handler thread and picks the first front-facing
 * camera. startCapture then picks a size, builds an ImageReader and opens the camera. The camera
 * opens asynchronously: onOpened leads to startSession, and onConfigured starts a repeating
 * request that fills the reader. Every callback runs on the handler thread and takes the object's
 * lock. Each one compares itself with the current reader, camera or flag, so a stop or camera swap
 * during opening discards stale devices, sessions and frames.
 */
package com.gardafen.members.sdk.internal;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.WindowManager;

import com.gardafen.members.sdk.utils.Logger;
import com.opentok.android.BaseVideoCapturer;

import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Camera capturer for the video room on Android 10 and newer, through Camera2. Frames go to the
 * publisher as NV21, with the rotation that makes them upright and mirrored for a front camera.
 * Camera indexes follow the order of CameraManager's id list; it starts on the front camera.
 */
public final class VideoCapturer extends BaseVideoCapturer implements BaseVideoCapturer.CaptureSwitch {
    /**
     * Starting size only; startCapture replaces width and height with the camera output size
     * closest in area to this one.
     */
    private static final int PREFERRED_WIDTH = 640;
    private static final int PREFERRED_HEIGHT = 480;
    private static final int FPS = 30;

    private final Context context;
    private final CameraManager cameraManager;
    /**
     * Empty until init reads the id list, so startCapture returns -1 and cycleCamera does nothing
     * before then.
     */
    private String[] cameraIds = new String[0];
    /**
     * Index into cameraIds; stays 0 when no camera reports a front-facing lens.
     */
    private int cameraIndex;
    /**
     * Camera and image callbacks are posted to this thread's looper; created by init, quit by
     * destroy.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraDevice camera;
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;
    /**
     * getCaptureSettings returns this same object, so the publisher sees the size chosen at the
     * last start.
     */
    private final CaptureSettings captureSettings = new CaptureSettings();
    /**
     * True from the moment startCapture requests the open until stopCapture or a failed start.
     */
    private boolean captureStarted;
    /**
     * Remembers across onPause and onResume whether capture was running.
     */
    private boolean resumeCapture;

    public VideoCapturer(Context context) {
        this.context = context;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        captureSettings.format = NV21;
        captureSettings.width = PREFERRED_WIDTH;
        captureSettings.height = PREFERRED_HEIGHT;
        captureSettings.fps = FPS;
        captureSettings.expectedDelay = 0;
    }

    @Override
    public synchronized void init() {
        // A second init keeps the existing thread and the chosen index.
        if (cameraThread != null) return;
        cameraThread = new HandlerThread("td__VideoCapturer");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        try {
            cameraIds = cameraManager.getCameraIdList();
            for (int i = 0; i < cameraIds.length; i++) {
                if (facing(i) == CameraCharacteristics.LENS_FACING_FRONT) {
                    cameraIndex = i;
                    break;
                }
            }
        } catch (Exception e) {
            // Errors are only logged; with an empty id list, startCapture then returns -1.
            Logger.TDLogE(this, "camera list error: " + e.getMessage());
        }
    }

    /**
     * Opens the current camera; frames start once its session is configured. Returns 0, or -1
     * when there is no camera or it can't be opened.
     */
    @Override
    public synchronized int startCapture() {
        if (captureStarted) return 0;
        // Lets startCapture run without a prior init, including after destroy has cleared the
        // handler.
        if (cameraHandler == null) init();
        if (cameraIds.length == 0) return -1;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraIds[cameraIndex]);
            // A missing stream configuration map throws here and ends in the catch below, which
            // returns -1.
            Size size = chooseSize(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(ImageFormat.YUV_420_888));
            captureSettings.width = size.getWidth();
            captureSettings.height = size.getHeight();
            // Rotation and mirroring are read once per start, so every frame of this session uses
            // the same values.
            final int rotation = frameRotation(characteristics);
            final boolean mirror = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;

            // Two slots let one image be converted while the next arrives; acquireLatestImage
            // drops any older queued image.
            imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            // Captured so onOpened can tell whether a stop or restart replaced the reader while
            // the camera was opening.
            final ImageReader currentReader = imageReader;
            imageReader.setOnImageAvailableListener(reader -> {
                synchronized (VideoCapturer.this) {
                    // A frame from a reader that has been closed or replaced is ignored.
                    if (reader != imageReader) return;
                    Image image = reader.acquireLatestImage();
                    if (image == null) return;
                    try {
                        provideByteArrayFrame(toNv21(image), NV21, image.getWidth(), image.getHeight(), rotation, mirror);
                    } finally {
                        // Closing returns the slot to the reader; with both slots held, no further
                        // images would be delivered.
                        image.close();
                    }
                }
            }, cameraHandler);

            // Set before the open request, so a stopCapture during opening is seen by onOpened.
            captureStarted = true;
            cameraManager.openCamera(cameraIds[cameraIndex], new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    synchronized (VideoCapturer.this) {
                        // The open finished after a stop or a restart on another reader, so the
                        // device is closed instead of kept.
                        if (!captureStarted || imageReader != currentReader) {
                            device.close();
                            return;
                        }
                        camera = device;
                        startSession(device);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    device.close();
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    Logger.TDLogE(VideoCapturer.this, "camera error: " + error);
                    device.close();
                }
            }, cameraHandler);
            // 0 only means the open was requested; the device and session arrive later on the
            // camera thread.
            return 0;
        } catch (Exception e) {
            // No permission, or the camera is in use.
            Logger.TDLogE(this, "startCapture error: " + e.getMessage());
            // Cleared so a later startCapture tries again.
            captureStarted = false;
            return -1;
        }
    }

    /**
     * Runs under the lock from onOpened; the request and the session target only the reader's
     * surface.
     */
    private void startSession(CameraDevice device) {
        try {
            final CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            request.addTarget(imageReader.getSurface());
            device.createCaptureSession(Collections.singletonList(imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    synchronized (VideoCapturer.this) {
                        // The camera was closed or replaced while the session was configuring, so
                        // this session is dropped.
                        if (camera != device) {
                            session.close();
                            return;
                        }
                        captureSession = session;
                        try {
                            // The repeating request keeps frames flowing into the reader until the
                            // session closes; no capture callback is used.
                            session.setRepeatingRequest(request.build(), null, cameraHandler);
                        } catch (CameraAccessException | IllegalStateException e) {
                            Logger.TDLogE(VideoCapturer.this, "capture request error: " + e.getMessage());
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Logger.TDLogE(VideoCapturer.this, "capture session failed");
                }
            }, cameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Logger.TDLogE(this, "capture session error: " + e.getMessage());
        }
    }

    @Override
    public synchronized int stopCapture() {
        // Cleared first, so an onOpened still pending closes its device instead of starting a
        // session.
        captureStarted = false;
        // Torn down in reverse order of creation: session, device, then the reader whose surface
        // they feed.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (imageReader != null) {
            imageReader.close();
            // With the field null, the old reader's listener drops any frame still queued.
            imageReader = null;
        }
        return 0;
    }

    @Override
    public synchronized void destroy() {
        // Capture is torn down first; quitSafely then lets messages already queued finish before
        // the looper ends.
        stopCapture();
        if (cameraThread != null) {
            cameraThread.quitSafely();
            cameraThread = null;
            // Cleared so a later startCapture calls init and builds a new thread.
            cameraHandler = null;
        }
    }

    @Override
    public synchronized boolean isCaptureStarted() {
        return captureStarted;
    }

    @Override
    public CaptureSettings getCaptureSettings() {
        return captureSettings;
    }

    @Override
    public synchronized void onPause() {
        // If capture was running at pause, resumeCapture becomes true and onResume restarts it. If
        // it was stopped, it stays stopped after resume.
        resumeCapture = captureStarted;
        if (captureStarted) stopCapture();
    }

    @Override
    public synchronized void onResume() {
        if (resumeCapture) startCapture();
        resumeCapture = false;
    }

    @Override
    public synchronized void cycleCamera() {
        // With 3 cameras and index 2, (2 + 1) % 3 = 0, so cycling wraps to the first id.
        if (cameraIds.length > 0) swapCamera((cameraIndex + 1) % cameraIds.length);
    }

    @Override
    public synchronized int getCameraIndex() {
        return cameraIndex;
    }

    @Override
    public synchronized void swapCamera(int index) {
        // An out-of-range index, or the one already in use, changes nothing.
        if (index < 0 || index >= cameraIds.length || index == cameraIndex) return;
        cameraIndex = index;
        // A running capture restarts on the new camera; otherwise the next startCapture uses it.
        if (captureStarted) {
            stopCapture();
            startCapture();
        }
    }

    private int facing(int index) throws CameraAccessException {
        Integer facing = cameraManager.getCameraCharacteristics(cameraIds[index]).get(CameraCharacteristics.LENS_FACING);
        // A camera without a LENS_FACING entry maps to -1, so it never matches front.
        return facing == null ? -1 : facing;
    }

    /** The output size closest in area to 640x480. */
    private static Size chooseSize(Size[] sizes) {
        Size best = new Size(PREFERRED_WIDTH, PREFERRED_HEIGHT);
        long bestDiff = Long.MAX_VALUE;
        for (Size s : sizes) {
            // Target area 307200. 1280x720 gives a difference of 614400 and 352x288 gives 205824,
            // so 352x288 wins. With strict <, the first of equal candidates is kept. An empty
            // array leaves 640x480.
            long diff = Math.abs((long) s.getWidth() * s.getHeight() - PREFERRED_WIDTH * PREFERRED_HEIGHT);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = s;
            }
        }
        return best;
    }

    /** Clockwise degrees that make the sensor's image upright for the current display rotation. */
    private int frameRotation(CameraCharacteristics characteristics) {
        Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        int display = 90 * ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        boolean front = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        int sensorDegrees = sensor == null ? 0 : sensor;
        // Display rotation is 0..3 times 90. A front camera with sensor 270 at display 90 gives
        // (270 + 90) % 360 = 0. A back camera with sensor 90 at display 90 gives (90 - 90 + 360) %
        // 360 = 0; the +360 keeps the result non-negative.
        return front ? (sensorDegrees + display) % 360 : (sensorDegrees - display + 360) % 360;
    }

    /** YUV_420_888 planes, whatever their strides, to NV21: the Y plane, then V and U interleaved. */
    private static byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Full-size Y plus half-width, half-height V/U pairs: 640x480 gives 307200 + 153600 =
        // 460800 bytes.
        byte[] out = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        copyPlane(planes[0], width, height, out, 0, 1);
        // V (plane 2) fills the even offsets after Y and U (plane 1) the odd ones, giving the VUVU
        // order of NV21.
        copyPlane(planes[2], width / 2, height / 2, out, width * height, 2);
        copyPlane(planes[1], width / 2, height / 2, out, width * height + 1, 2);
        return out;
    }

    private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Absolute reads by row and pixel stride skip row padding and interleaved chroma
                // without moving the buffer's position.
                out[offset] = buffer.get(row * rowStride + col * pixelStride);
                offset += step;
            }
        }
    }
}
