/*
 * onFrame runs on the capturer's thread. It turns each NV21 frame into a JPEG and then a Bitmap,
 * stores it with the frame's rotation and mirroring in volatile fields, and posts to the main
 * thread, which reveals the preview on the first frame and redraws it. PreviewView.onDraw then
 * draws the latest bitmap clipped to a circle, rotated, mirrored and scaled to fill it. Its touch
 * handler tells a tap from a drag and keeps a dragged preview inside its parent.
 */
package com.gardafen.members.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.opentok.android.BaseVideoRenderer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Renders the member's own camera as a round preview that can be dragged around the video room.
 * The first frame reveals it, growing from revealStartLocation, and runs revealMethod.
 */
public final class PublisherViewVideoRenderer extends BaseVideoRenderer {
    /**
     * Scaled by density in the constructor: at density 3.0 the square is 360 px.
     */
    private static final int VIEW_SIZE_DP = 120;
    private static final int REVEAL_DURATION = 400;
    private static final int HIDE_DURATION = 300;

    /** Screen x, y that the preview grows from when it is revealed. */
    public float[] revealStartLocation = {0f, 0f};
    /** Run when the user starts dragging the preview. */
    public Runnable onStartDraggingEvent;

    private final Runnable revealMethod;
    private final VideoEventListener listener;
    private final PreviewView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final float viewSize;
    private boolean controlButtonsHidden;
    /**
     * Read and set only on the main thread, in the posted frame callback and in reveal.
     */
    private boolean revealed;
    private boolean videoEnabled = true;

    /**
     * Volatile because onFrame writes these on the capturer's thread and onDraw reads them on the
     * main thread.
     */
    private volatile Bitmap bitmap;
    private volatile int rotation;
    private volatile boolean mirrored;

    public PublisherViewVideoRenderer(Context context, Runnable revealMethod, VideoEventListener listener) {
        this.revealMethod = revealMethod;
        this.listener = listener;
        this.viewSize = VIEW_SIZE_DP * context.getResources().getDisplayMetrics().density;
        view = new PreviewView(context);
        view.setId(View.generateViewId());
        view.setLayoutParams(new ViewGroup.LayoutParams((int) viewSize, (int) viewSize));
        // Hidden until the first frame reveals it.
        view.setAlpha(0f);
    }

    public boolean areControlButtonsHidden() {
        return controlButtonsHidden;
    }

    public void setControlButtonsHidden(boolean hidden) {
        controlButtonsHidden = hidden;
    }

    /** Side, in px, of the square that holds the round preview. */
    public float getViewSize() {
        return viewSize;
    }

    /** Fades and shrinks the preview away, as the session ends. */
    public void hideView() {
        view.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(HIDE_DURATION).start();
    }

    /** Frames come from the capturer's thread, as NV21. */
    @Override
    public void onFrame(Frame frame) {
        ByteBuffer buffer = frame.getBuffer();
        byte[] data;
        // A heap buffer's backing array is used as it is; otherwise the remaining bytes are copied
        // through a duplicate, leaving the frame buffer's own position untouched.
        if (buffer.hasArray()) {
            data = buffer.array();
        } else {
            data = new byte[buffer.remaining()];
            buffer.duplicate().get(data);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // NV21 is compressed to a full-frame JPEG at quality 80 and decoded back, since YuvImage
        // only offers JPEG output.
        new YuvImage(data, ImageFormat.NV21, frame.getWidth(), frame.getHeight(), null)
                .compressToJpeg(new Rect(0, 0, frame.getWidth(), frame.getHeight()), 80, jpeg);
        bitmap = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        rotation = frame.getRotation();
        mirrored = frame.isMirroredX();
        // View changes have to run on the main thread; each frame posts one redraw.
        mainHandler.post(() -> {
            if (!revealed) reveal();
            view.invalidate();
        });
    }

    private void reveal() {
        revealed = true;
        listener.onEvent(VideoEventListener.EventType.INFO, "Publisher first frame rendered");
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Pivots are relative to the view, so the screen start point is made local: a view at
        // (100, 300) with the start point at (160, 900) gets pivot (60, 600).
        view.setPivotX(revealStartLocation[0] - location[0]);
        view.setPivotY(revealStartLocation[1] - location[1]);
        view.setScaleX(0f);
        view.setScaleY(0f);
        view.setAlpha(1f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(REVEAL_DURATION).withEndAction(() -> {
            // The pivot goes back to the center, so a later hideView shrinks the preview toward
            // its middle, not toward the reveal point.
            view.setPivotX(viewSize / 2f);
            view.setPivotY(viewSize / 2f);
        }).start();
        // Runs as the animation starts, not after it ends.
        if (revealMethod != null) revealMethod.run();
    }

    /** The preview is always filled and cropped to its circle, so no style changes it. */
    @Override
    public void setStyle(String key, String value) {
    }

    @Override
    public void onVideoPropertiesChanged(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
        listener.onEvent(VideoEventListener.EventType.INFO, "Publisher video enabled: " + videoEnabled);
        // postInvalidate can schedule the redraw from any thread; while video is disabled, onDraw
        // shows gray instead of the frame.
        view.postInvalidate();
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
        view.postInvalidate();
    }

    /** Draws the last frame cropped to a circle; a tap clicks it and a drag moves it. */
    private final class PreviewView extends View {
        private final Path circle = new Path();
        private final int touchSlop;
        private float downX, downY, startX, startY;
        private boolean dragging;

        PreviewView(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            circle.reset();
            // The radius is half the shorter side, so a non-square size still gives a whole circle
            // centered in the view.
            circle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.clipPath(circle);
            // Dark gray fills the circle before any frame arrives and while video is disabled.
            canvas.drawColor(Color.DKGRAY);
            // Read once into a local, so a new bitmap from onFrame cannot swap in halfway through
            // the draw.
            Bitmap frame = bitmap;
            if (frame != null && videoEnabled) {
                // At 90 or 270 degrees the frame's sides swap: a 640x480 frame at 90 counts as 480
                // wide and 640 high, and in a 240 px view scale = max(240/480, 240/640) = 0.5,
                // which fills the width and lets the circle crop the height.
                boolean sideways = rotation % 180 != 0;
                float frameWidth = sideways ? frame.getHeight() : frame.getWidth();
                float frameHeight = sideways ? frame.getWidth() : frame.getHeight();
                float scale = Math.max(getWidth() / frameWidth, getHeight() / frameHeight);
                // Canvas transforms apply to the bitmap in reverse order: it is centered on the
                // origin, scaled, rotated, mirrored and then moved to the view's center.
                canvas.translate(getWidth() / 2f, getHeight() / 2f);
                if (mirrored) canvas.scale(-1f, 1f);
                canvas.rotate(rotation);
                canvas.scale(scale, scale);
                canvas.drawBitmap(frame, -frame.getWidth() / 2f, -frame.getHeight() / 2f, null);
            }
            canvas.restore();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the view's own coordinates shift as
                    // it is translated during the drag.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = getTranslationX();
                    startY = getTranslationY();
                    dragging = false;
                    // Returning true on down is what makes the move and up events arrive here.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // A drag begins only after the finger moves beyond the touch slop, so small
                    // jitter still counts as a tap.
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                        if (onStartDraggingEvent != null) onStartDraggingEvent.run();
                    }
                    if (dragging) {
                        View parent = (View) getParent();
                        // Translation is clamped to 0 through parent size minus view size: in a
                        // 1080 px parent, a 360 px preview moves between 0 and 720.
                        setTranslationX(Math.max(0, Math.min(startX + dx, parent.getWidth() - getWidth())));
                        setTranslationY(Math.max(0, Math.min(startY + dy, parent.getHeight() - getHeight())));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // Only a touch that never became a drag counts as a click.
                    if (!dragging) performClick();
                    return true;
                default:
                    // Other actions, cancel included, are consumed without a click or a move.
                    return true;
            }
        }
    }
}
