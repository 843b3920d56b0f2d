/* Part of the stand-in for a video service (see Session): the base of a renderer of the member's own video. */
package com.opentok.android;

import android.view.View;

import java.nio.ByteBuffer;

public abstract class BaseVideoRenderer {
    /** One captured frame as the capturer provided it. */
    public static class Frame {
        private final ByteBuffer buffer;
        private final int format, width, height, rotation;
        private final boolean mirroredX;

        Frame(ByteBuffer buffer, int format, int width, int height, int rotation, boolean mirroredX) {
            this.buffer = buffer;
            this.format = format;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.mirroredX = mirroredX;
        }

        public ByteBuffer getBuffer() { return buffer; }
        public int getFormat() { return format; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public int getRotation() { return rotation; }
        public boolean isMirroredX() { return mirroredX; }
    }

    public abstract void onFrame(Frame frame);
    public abstract void setStyle(String key, String value);
    public abstract void onVideoPropertiesChanged(boolean videoEnabled);
    public abstract View getView();
    public abstract void onPause();
    public abstract void onResume();
}
