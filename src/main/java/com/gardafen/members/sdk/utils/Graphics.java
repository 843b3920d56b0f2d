package com.gardafen.members.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;

/**
 * Bitmap and OpenGL ES 2.0 helpers for the blurred title bar and the PIN screen animation.
 */
public final class Graphics {

    private Graphics() {
    }

    /**
     * The alpha channel of src scaled to width x height, as an ALPHA_8 bitmap. src itself is
     * returned when it already is such a mask.
     */
    public static Bitmap convertToAlphaMask(Bitmap src, int width, int height) {
        if (src.getConfig() == Bitmap.Config.ALPHA_8 && src.getWidth() == width && src.getHeight() == height) {
            return src;
        }
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        new Canvas(mask).drawBitmap(src, null, new Rect(0, 0, width, height), paint);
        return mask;
    }

    /** Whether the device supports OpenGL ES 2.0. */
    public static boolean detectGLES20(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    /** Compiles a fragment shader in the current GL context; 0 when it fails. */
    public static int compileFragmentShader(String source) {
        int shader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Logger.TDLogE(Graphics.class, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** Links the two shaders into a program; 0 when it fails. */
    public static int linkProgram(int vertexShaderId, int fragmentShaderId) {
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            return 0;
        }
        GLES20.glAttachShader(program, vertexShaderId);
        GLES20.glAttachShader(program, fragmentShaderId);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Logger.TDLogE(Graphics.class, "Program link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
