/*
 * Holds small rendering helpers: a degree-to-radian factor, a lightness shift that derives a
 * highlight shade from a colour, and a builder that uploads a fixed 1x32 bitmap as an OpenGL ES
 * 2.0 texture. The texture builder issues GL calls, so it must run on a thread with a current GL
 * context.
 */
package com.gardafen.members.sdk.internal;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

import java.nio.IntBuffer;

public class Graphics {
    /**
     * Multiply degrees by this to get radians, e.g. 180 * (pi / 180) = pi.
     */
    public static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180);

    public static @ColorInt
    int highlightColor(@ColorInt int baseColor) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(baseColor, hsl);
        // Lightness above 0.5 is halved, lightness above 0.25 up to 0.5 gains 0.35, and lower
        // values gain 0.65, so the result stays within 0 to 1: 0.8 becomes 0.4, 0.4 becomes 0.75
        // and 0.1 becomes 0.75.
        if (hsl[2] > 0.5f) {
            hsl[2] = hsl[2] * 0.5f;
        } else if (hsl[2] > 0.25f) {
            hsl[2] = hsl[2] + 0.35f;
        } else {
            hsl[2] = hsl[2] + 0.65f;
        }
        return ColorUtils.HSLToColor(hsl);
    }

    /**
     * Returns a new texture name that the caller owns, and leaves that texture bound to
     * GL_TEXTURE_2D. filterMode sets only magnification; minification is always linear.
     */
    public static int createGaussianFilter(int filterMode) {
        int[] texturenames = new int[1];
        GLES20.glGenTextures(1, texturenames, 0);

        //Generate the Bitmap from the filter array
        Bitmap bmp = Bitmap.createBitmap(1, 32, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[32];
        pixels[0] = 0xFE000000;
        pixels[1] = 0xFE000000;
        pixels[2] = 0xFC000000;
        pixels[3] = 0xFB000000;
        pixels[4] = 0xFA000000;
        pixels[5] = 0xF9000000;
        pixels[6] = 0xF7000000;
        pixels[7] = 0xF4000000;
        pixels[8] = 0xF1000000;
        pixels[9] = 0xED000000;
        pixels[10] = 0xE8000000;
        pixels[11] = 0xE3000000;
        pixels[12] = 0xDC000000;
        pixels[13] = 0xD4000000;
        pixels[14] = 0xCC000000;
        pixels[15] = 0xC3000000;
        pixels[16] = 0xB9000000;
        pixels[17] = 0xAD000000;
        pixels[18] = 0xA1000000;
        pixels[19] = 0x93000000;
        pixels[20] = 0x84000000;
        pixels[21] = 0x75000000;
        pixels[22] = 0x66000000;
        pixels[23] = 0x57000000;
        pixels[24] = 0x49000000;
        pixels[25] = 0x3A000000;
        pixels[26] = 0x2D000000;
        pixels[27] = 0x21000000;
        pixels[28] = 0x16000000;
        pixels[29] = 0x0D000000;
        pixels[30] = 0x07000000;
        pixels[31] = 0x02000000;

        // The 32-entry array matches the bitmap's 1x32 size, which copyPixelsFromBuffer needs.
        bmp.copyPixelsFromBuffer(IntBuffer.wrap(pixels));

        //Use that Bitmap as the texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturenames[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                filterMode);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        // texImage2D has already copied the pixels into GL, so the bitmap can be recycled here.
        bmp.recycle();

        return texturenames[0];
    }
}
