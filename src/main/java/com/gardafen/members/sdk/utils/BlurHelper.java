/*
 * Builds GLSL ES fragment-shader programs for a two-pass blur at six strengths, using one row of
 * the weights and offsets tables per strength. For each level it writes a vertical and a
 * horizontal fragment shader as source text and compiles and links each with the caller's vertex
 * shader through Graphics. The program IDs and their u_Image, a_Position and a_TextureCoordinates
 * locations go into public arrays indexed by level. Offsets are divided by the texture size given
 * at construction, so the programs match only textures of that size.
 */
package com.gardafen.members.sdk.utils;

import android.opengl.GLES20;

import java.util.Locale;

public final class BlurHelper {

    /**
     * Program IDs per level; index i uses row i of weights and offsets.
     */
    public int[] progsVert;
    public int[] progsHoriz;

    /**
     * These locations are looked up from the linked programs; glGetAttribLocation returns -1 for
     * an attribute that the vertex shader does not declare.
     */
    public int[] handles_U_vert_UImage;
    public int[] handles_A_vert_aPosition;
    public int[] handles_A_vert_aTexCoords;

    public int[] handles_U_horiz_UImage;
    public int[] handles_A_horiz_aPosition;
    public int[] handles_A_horiz_aTexCoords;

    /**
     * Row i holds the center weight first, then one weight per pair of taps. Counting each pair
     * weight twice, every row sums to 1, e.g. 0.2941 + 2 × 0.3529 ≈ 1.0, so the blur keeps overall
     * brightness.
     */
    private final double[][] weights = new double[][]{
            {
                    0.29411765933036804,
                    0.3529411852359772
            },
            {
                    0.227027028799057,
                    0.31621623039245605,
                    0.07027027010917664
            },
            {
                    0.20064856112003326,
                    0.3032022714614868,
                    0.09647344797849655
            },
            {
                    0.17665225267410278,
                    0.28103768825531006,
                    0.11117973923683167,
                    0.01945645548403263
            },
            {
                    0.16225287318229675,
                    0.2674497961997986,
                    0.12258115410804749,
                    0.02884262427687645
            },
            {
                    0.14958243072032928,
                    0.25304362177848816,
                    0.1290026307106018,
                    0.0373428650200367,
                    0.005819667596369982
            }
    };
    /**
     * Texel distances that match the weights row by row. Entry 0 is never read because the center
     * tap has no offset, and each row must be at least as long as its weights row.
     */
    private final double[][] offsets = new double[][]{
            {
                    0.0,
                    1.3333333730697632
            },
            {
                    0.0,
                    1.384615421295166,
                    3.230769157409668
            },
            {
                    0.0,
                    1.4117647409439087,
                    3.2941176891326904
            },
            {
                    0.0,
                    1.4285714626312256,
                    3.3333332538604736,
                    5.238095283508301
            },
            {
                    0.0,
                    1.440000057220459,
                    3.359999895095825,
                    5.28000020980835
            },
            {
                    0.0,
                    1.4482758045196533,
                    3.379310369491577,
                    5.310344696044922,
                    7.241379261016846
            },

    };

    private int textureWidth;
    private int textureHeight;

    /**
     * Every GLES20 call needs a current GL context on the calling thread. This constructor
     * compiles all six levels.
     */
    public BlurHelper(int mVertShader, int width, int height) {
        // one program and one set of handles per blur level
        progsVert = new int[weights.length];
        progsHoriz = new int[weights.length];

        handles_U_vert_UImage = new int[weights.length];
        handles_A_vert_aPosition = new int[weights.length];
        handles_A_vert_aTexCoords = new int[weights.length];

        handles_U_horiz_UImage = new int[weights.length];
        handles_A_horiz_aPosition = new int[weights.length];
        handles_A_horiz_aTexCoords = new int[weights.length];

        this.textureWidth = width;
        this.textureHeight = height;
        compileBlurShaders(mVertShader);
    }

    /**
     * Allocates the arrays for every level but compiles only programNumber, which must be between
     * 0 and 5; the other slots stay 0.
     */
    public BlurHelper(int mVertShader, int width, int height, int programNumber) {
        // one program and one set of handles per blur level
        progsVert = new int[weights.length];
        progsHoriz = new int[weights.length];

        handles_U_vert_UImage = new int[weights.length];
        handles_A_vert_aPosition = new int[weights.length];
        handles_A_vert_aTexCoords = new int[weights.length];

        handles_U_horiz_UImage = new int[weights.length];
        handles_A_horiz_aPosition = new int[weights.length];
        handles_A_horiz_aTexCoords = new int[weights.length];

        this.textureWidth = width;
        this.textureHeight = height;
        compileShader(mVertShader, programNumber);
    }

    private void compileBlurShaders(int mVertShader) {

        for (int i = 0; i < progsVert.length; i++) {
            compileShader(mVertShader, i);
        }
    }

    private void compileShader(int mVertShader, int i) {

        String vertShader;
        String horizShader;
        int mFragShaderVert;
        int mFragShaderHoriz;

        // The vertical and horizontal programs share mVertShader and differ only in their fragment
        // shader.
        vertShader = getVertShader(weights[i],offsets[i]);
        mFragShaderVert = Graphics.compileFragmentShader(vertShader);
        progsVert[i] = Graphics.linkProgram(mVertShader, mFragShaderVert);

        handles_U_vert_UImage[i] = GLES20.glGetUniformLocation(progsVert[i], "u_Image");
        handles_A_vert_aPosition[i] = GLES20.glGetAttribLocation(progsVert[i], "a_Position");
        handles_A_vert_aTexCoords[i] = GLES20.glGetAttribLocation(progsVert[i], "a_TextureCoordinates");

        horizShader = getHorizShader(weights[i], offsets[i]);
        mFragShaderHoriz = Graphics.compileFragmentShader(horizShader);
        progsHoriz[i] = Graphics.linkProgram(mVertShader, mFragShaderHoriz);

        handles_U_horiz_UImage[i] = GLES20.glGetUniformLocation(progsHoriz[i], "u_Image");
        handles_A_horiz_aPosition[i] = GLES20.glGetAttribLocation(progsHoriz[i], "a_Position");
        handles_A_horiz_aTexCoords[i] = GLES20.glGetAttribLocation(progsHoriz[i], "a_TextureCoordinates");

    }

    private String getVertShader(double[] weights, double[] offsets) {
        String temp = "precision highp float;\n\n" +
                "uniform sampler2D u_Image;\n" +
                "varying vec2 v_UV;\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 color = texture2D(u_Image, v_UV) * " + frmFloat(weights[0]) + ";\n";
        // The loop starts at 1 because index 0 is the center tap read above. A row of n weights
        // gives 2n - 1 texture reads, e.g. 7 reads for a row of 4.
        for (int j = 1; j < weights.length; j++) {
            // Offsets are in texels and become texture coordinates when divided by the height;
            // 1.3333 at a height of 400 gives about 0.00333. The horizontal shader divides by the
            // width instead.
            temp += "    color += texture2D(u_Image, v_UV + vec2(0.0, " + frmFloat(offsets[j] / textureHeight) + ")) * " + frmFloat(weights[j]) + ";\n" +
                    "    color += texture2D(u_Image, v_UV - vec2(0.0, " + frmFloat(offsets[j] / textureHeight) + ")) * " + frmFloat(weights[j]) + ";\n";
        }
        temp += "\n" +
                "    gl_FragColor = vec4(color.rgb, 1.0);\n" +
                "}";
        return temp;
    }

    private String getHorizShader(double[] weights, double[] offsets) {
        String temp = "precision highp float;\n\n" +
                "uniform sampler2D u_Image;\n" +
                "varying vec2 v_UV;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 color = texture2D(u_Image, v_UV) * " + frmFloat(weights[0]) + ";\n";
        for (int j = 1; j < weights.length; j++) {
            temp += "\n" +
                    "    color += texture2D(u_Image, v_UV + vec2(" + frmFloat(offsets[j] / textureWidth) + ", 0.0)) * " + frmFloat(weights[j]) + ";\n" +
                    "    color += texture2D(u_Image, v_UV - vec2(" + frmFloat(offsets[j] / textureWidth) + ", 0.0)) * " + frmFloat(weights[j]) + ";\n";
        }
        temp += "\n" +
                "    gl_FragColor = vec4(color.rgb, 1.0);\n" +
                "}";
        return temp;
    }

    private String frmFloat(double num) {
        // Locale.US keeps a dot as the decimal separator, since a locale that uses commas would
        // produce source the GLSL compiler rejects. Sixteen decimals keep small coordinate offsets
        // from rounding away.
        return String.format(Locale.US,"%.16f", num);
    }

}
