package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.gardafen.members.sdk.utils.Graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GLTextureView that shows a bitmap drawn on the UI thread, stretched over the whole view. Only
 * the drawn part of the bitmap is shown, so content drawn smaller than the view is scaled up
 * (and softened by the linear filter). Base of TransitionView, MenuBackgroundView and
 * BlurredTitleBarView.
 */
abstract class BitmapTextureView extends GLTextureView {

    private static final String VERTEX_SHADER = "attribute vec4 a_Position;\n"
            + "attribute vec2 a_TextureCoordinates;\n"
            + "varying vec2 v_UV;\n"
            + "void main() {\n"
            + "    v_UV = a_TextureCoordinates;\n"
            + "    gl_Position = a_Position;\n"
            + "}";
    // Bitmaps are uploaded with premultiplied alpha, so every channel is scaled by the alpha.
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D u_Image;\n"
            + "uniform float u_Alpha;\n"
            + "varying vec2 v_UV;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(u_Image, v_UV) * u_Alpha;\n"
            + "}";

    protected Bitmap bitmap;
    /**
     * Set once a drawing is complete and cleared by the render thread after uploading it; no new
     * drawing starts while it is set, so the two threads never use the bitmap at once.
     */
    private volatile boolean pendingUpload;
    private volatile float drawnU = 1f;
    private volatile float drawnV = 1f;
    private boolean hasTexture;
    private int program;
    private int texture;
    private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    BitmapTextureView(Context context) {
        super(context);
    }

    /**
     * A cleared canvas of that size to draw into, or null while the last drawing waits for upload.
     */
    protected Canvas beginDrawing(int width, int height) {
        if (pendingUpload || width <= 0 || height <= 0) {
            return null;
        }
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        bitmap.eraseColor(0);
        return new Canvas(bitmap);
    }

    /**
     * Hands the drawing to the render thread; drawnWidth x drawnHeight from the top left is shown.
     */
    protected void endDrawing(int drawnWidth, int drawnHeight) {
        drawnU = Math.min(1f, drawnWidth / (float) bitmap.getWidth());
        drawnV = Math.min(1f, drawnHeight / (float) bitmap.getHeight());
        pendingUpload = true;
        reDraw();
    }

    /**
     * Opacity of the bitmap in the current frame; called on the render thread.
     */
    protected float textureAlpha() {
        return 1f;
    }

    @Override
    protected void prepareGL() {
        int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertexShader, VERTEX_SHADER);
        GLES20.glCompileShader(vertexShader);
        program = Graphics.linkProgram(vertexShader, Graphics.compileFragmentShader(FRAGMENT_SHADER));
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        texture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    void drawGLContent() {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (pendingUpload) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            hasTexture = true;
            pendingUpload = false;
        }
        if (!hasTexture || program == 0) {
            return;
        }
        // A triangle strip over the whole view; bitmap row 0 is the top of the view.
        vertices.clear();
        vertices.put(new float[] {-1f, 1f, 0f, 0f, -1f, -1f, 0f, drawnV, 1f, 1f, drawnU, 0f, 1f, -1f, drawnU, drawnV});
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "a_Position");
        int coordinates = GLES20.glGetAttribLocation(program, "a_TextureCoordinates");
        vertices.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(position);
        vertices.position(2);
        GLES20.glVertexAttribPointer(coordinates, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(coordinates);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Image"), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "u_Alpha"), textureAlpha());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    protected void cleanUp() {
        GLES20.glDeleteTextures(1, new int[] {texture}, 0);
        GLES20.glDeleteProgram(program);
        hasTexture = false;
    }
}
