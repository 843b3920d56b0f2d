/*
 * Shows six balls, one child PathView each, whose outlines morph between two stored vector shapes.
 * Every pair of outlines is read once from a binary asset into the static spinnerData list: pair
 * 2k and 2k+1 belong to ball k. setShapes rebuilds each path by interpolating the pair with
 * shapePhase, then places it through the shared matrix using rotation angles, a radial distance
 * and a scale. start() runs an intro in which balls 0, 2 and 4 fly in from a distance while
 * rotating. Part way through, a zoom animation and then a morph animation start. Every update
 * posts one redraw to the main looper.
 */
package com.gardafen.members.sdk.views.spinner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.gardafen.members.sdk.utils.ColorUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

public class TDSpinner extends FrameLayout {

    /**
     * The two colours are ARGB ints set in init. currentBlendedColor is written by
     * setCurrentBlendedColor and read by setShapes.
     */
    int td_color_blue, td_color_purple, currentBlendedColor;
    /**
     * A single matrix is shared by all balls and is rebuilt by setTransformMatrix before each
     * setShape call that uses it.
     */
    Matrix matrix;
    PathView ball0, ball1, ball2, ball3, ball4, ball5;

    private static final String PATH_LINKER = "gardafen_sdk/tdspinner.data";

    float density;
    /**
     * Morph factor from 0 to 1, passed to lerp: 0 gives the first outline of a pair and 1 the
     * second.
     */
    float shapePhase = 0f;
    /**
     * Radial offset in pixels of balls 0, 2 and 4 from the centre during the intro.
     */
    private float dist = 0f;
    /**
     * Rotations in degrees: rAngleCC for balls 0, 2 and 4, rAngle for balls 1, 3 and 5. scale
     * multiplies the shape size.
     */
    float rAngle = 0f, rAngleCC = 0f, scale = 1f;
    Handler handler;

    /**
     * Shared by every instance and loaded once. Each entry is a list holding one contour, and the
     * contour is a list of float[6] cubic segments.
     */
    public static List<List> spinnerData = new ArrayList<List>();

    /**
     * Ensure the zoom and morph animations start only once per run of start().
     */
    boolean zoomAnimStarted, transformAnimStarted;

    public TDSpinner(Context context) {
        super(context);
        init();
    }

    public TDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Nothing happens unless all 12 outlines were loaded.
     */
    public void start() {

        //   Initialize some variables
        if (spinnerData.size() < 12) return;
        shapePhase = 0f;
        scale = 1f;
        zoomAnimStarted = false;
        transformAnimStarted = false;

        ValueAnimator mainAnimator = ValueAnimator.ofFloat(0f, 1f);
        mainAnimator.setDuration(1250);
        mainAnimator.setInterpolator(new DecelerateInterpolator(1.3f));
        mainAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                float mAnimatedFraction = valueAnimator.getAnimatedFraction();

                // At an animated fraction of 0.5, rAngleCC is 100, dist is 75 * density and rAngle
                // is 540. At 1, dist and rAngleCC reach 0. The fraction already includes the
                // decelerate interpolation.
                rAngleCC = 200f - mAnimatedFraction * 200f;
                dist = 150f * density * (1f - mAnimatedFraction);
                rAngle = 360f + mAnimatedFraction * 360f;

                // The zoom starts once 60% of the interpolated fraction has passed, and the morph
                // starts at 95%.
                if ( !zoomAnimStarted && mAnimatedFraction > .6f ) {
                    zoomAnimStarted = true;
                    startZoomAnim();
                }

                if ( !transformAnimStarted && mAnimatedFraction > .95f ) {
                    transformAnimStarted = true;
                    startTransformAnim();
                }

                // Clearing this view's handler first leaves at most one redraw queued however fast
                // updates arrive.
                handler.removeCallbacksAndMessages(null);
                handler.post(redraw);  //set draw
            }
        });
        mainAnimator.start();
    }

    public void startTransformAnim(){
        ValueAnimator mTransformAnimator = ValueAnimator.ofFloat(0f, 1f);
        mTransformAnimator.setDuration(350);
        mTransformAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                shapePhase = valueAnimator.getAnimatedFraction();
                handler.removeCallbacksAndMessages(null);
                handler.post(redraw);
            }
        });
        mTransformAnimator.start();
    }

    public void startZoomAnim() {
        // The scale goes from 1 to 0.7 over 1000 ms. The interpolator with tension 6 first goes
        // past the starting value and then past 0.7 before settling.
        ValueAnimator mZoomAnimator = ValueAnimator.ofFloat(1f, .7f);
        mZoomAnimator.setDuration(1000);
        mZoomAnimator.setInterpolator(new AnticipateOvershootInterpolator(6));
        mZoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                scale = (Float) valueAnimator.getAnimatedValue();
                handler.removeCallbacksAndMessages(null);
                handler.post(redraw);  //set draw
            }
        });
        mZoomAnimator.start();
    }

    public void init() {

        // The asset is read only when the shared list does not yet hold all 12 outlines.
        if (spinnerData.size() < 12) setPathsData(getContext());

        density = getResources().getDisplayMetrics().density;
        handler = new Handler(Looper.getMainLooper());
        td_color_blue = -16730654;
        td_color_purple = -10746228;
        shapePhase = 0f;

        // FrameLayout draws its children in the order they are added, so ball5 is painted on top.
        addView(ball0 = new PathView(getContext()));
        addView(ball1 = new PathView(getContext()));
        addView(ball2 = new PathView(getContext()));
        addView(ball3 = new PathView(getContext()));
        addView(ball4 = new PathView(getContext()));
        addView(ball5 = new PathView(getContext()));

        matrix = new Matrix();
        // Even balls start purple and odd balls blue. setShapes later overrides ball1 and ball5
        // with the blended colour, while ball3 keeps blue.
        ball0.shapePaint.setColor(td_color_purple);
        ball1.shapePaint.setColor(td_color_blue);
        ball2.shapePaint.setColor(td_color_purple);
        ball3.shapePaint.setColor(td_color_blue);
        ball4.shapePaint.setColor(td_color_purple);
        ball5.shapePaint.setColor(td_color_blue);
    }

    public void setCurrentBlendedColor() {
        // A shapePhase of 0.19 gives a blend factor of 0.5. At or above 0.38 the colour is the
        // plain purple.
        if (shapePhase < 0.38f) {
            currentBlendedColor = ColorUtils.blendColor(td_color_blue, td_color_purple, 1f * shapePhase / 0.38f);
        } else {
            currentBlendedColor = td_color_purple;
        }
    }

    public void setShapes() {

        setCurrentBlendedColor();
        ball1.shapePaint.setColor(currentBlendedColor);
        ball5.shapePaint.setColor(currentBlendedColor);

        // Each of balls 0, 2 and 4 has its own fixed direction in degrees for its radial offset,
        // and all three rotate by rAngleCC.
        setTransformMatrix(90f, rAngleCC);
        setShape(ball0.shape, shapePhase, spinnerData.get(0), spinnerData.get(1), matrix);

        setTransformMatrix(-29.53f, rAngleCC);
        setShape(ball2.shape, shapePhase, spinnerData.get(4), spinnerData.get(5), matrix);

        setTransformMatrix(-150.47f, rAngleCC);
        setShape(ball4.shape, shapePhase, spinnerData.get(8), spinnerData.get(9), matrix);

        // -1 marks "no radial offset", so balls 1, 3 and 5 share one matrix, sit on the centre and
        // rotate by rAngle.
        setTransformMatrix(-1f, rAngle);
        setShape(ball1.shape, shapePhase, spinnerData.get(2), spinnerData.get(3), matrix);
        setShape(ball3.shape, shapePhase, spinnerData.get(6), spinnerData.get(7), matrix);
        setShape(ball5.shape, shapePhase, spinnerData.get(10), spinnerData.get(11), matrix);

        ball0.invalidate();
        ball1.invalidate();
        ball2.invalidate();
        ball3.invalidate();
        ball4.invalidate();
        ball5.invalidate();
    }

    public float getLocalScale(){
        return density * 1.2f * scale;
    }

    public void setTransformMatrix( float refVal, float rAngle ) {
        // In order: shift the raw shape data by a fixed offset, scale it, rotate it, then move it
        // to the centre plus any radial offset.
        matrix.setTranslate(-315.443f, -383.68f);
        matrix.postScale(getLocalScale(), getLocalScale());

        float tx = 0f, ty = 0f;

        // With refVal 90, rAngle 0 and dist 100, tx is 0 and ty is -100, so the ball sits above
        // the centre because screen y grows downward.
        if (refVal != -1f) {
            tx = (float) (dist * Math.cos(degree2radian(refVal - rAngle)));
            ty = -(float) (dist * Math.sin(degree2radian(refVal - rAngle)));
        }

        matrix.postRotate(rAngle);
        postTranslateMatrix(tx, ty);
    }

    public void postTranslateMatrix(float tx, float ty) {
        // The view centre is only known after layout, which is why onLayout calls setShapes.
        matrix.postTranslate(getWidth()/2f + tx, getHeight()/2f + ty);
    }

    /**
     * Builds dstShape in place by interpolating two outlines with factor. Both lists must have the
     * same number of contours and segments, because the same indices i and j read both.
     */
    public void setShape(Path dstShape, float factor, List<ArrayList> m1Paths, List<ArrayList> m2Paths, Matrix transform) {

        float m1dx, m1dy, m2dx, m2dy;
        dstShape.reset();

        for (int i = 0; i < m1Paths.size(); i++) {

            ArrayList m1List = m1Paths.get(i);
            ArrayList m2List = m2Paths.get(i);

            // Each contour starts at the end point of its last segment, items 4 and 5 of the
            // float[6].
            m1dx = ((float[]) m1List.get(m1List.size() - 1))[4];
            m2dx = ((float[]) m2List.get(m1List.size() - 1))[4];
            m1dy = ((float[]) m1List.get(m1List.size() - 1))[5];
            m2dy = ((float[]) m2List.get(m1List.size() - 1))[5];
            dstShape.moveTo(lerp(m1dx, m2dx, factor), lerp(m1dy, m2dy, factor));

            for ( int j = 0; j < m1List.size(); j++ ) {

                float[] m1Vals = (float[]) m1List.get(j);
                float[] m2Vals = (float[]) m2List.get(j);
                boolean isM1ListFinished = (j == m1List.size() - 1);

                // The last segment's coordinates are used as absolute, which brings the contour
                // back to its start point.
                if ( isM1ListFinished ) {
                    m1dx = m2dx = m1dy = m2dy = 0f;
                }

                // Every other segment is relative: its control points and end point are offset by
                // the current point, which is the start point plus the end points of the earlier
                // segments.
                dstShape.cubicTo(lerp(m1Vals[0] + m1dx, m2Vals[0] + m2dx, factor), lerp(m1Vals[1] + m1dy, m2Vals[1] + m2dy, factor), lerp(m1Vals[2] + m1dx, m2Vals[2] + m2dx, factor),
                        lerp(m1Vals[3] + m1dy, m2Vals[3] + m2dy, factor), lerp(m1Vals[4] + m1dx, m2Vals[4] + m2dx, factor), lerp(m1Vals[5] + m1dy, m2Vals[5] + m2dy, factor));

                if ( !isM1ListFinished ) {
                    // Moves the current point to this segment's end so the next segment is placed
                    // after it.
                    m1dx = m1Vals[4] + m1dx;
                    m2dx = m2Vals[4] + m2dx;
                    m1dy = m1Vals[5] + m1dy;
                    m2dy = m2Vals[5] + m2dy;
                }
            }
        }
        dstShape.close();
        // The transform is applied after the path is built, so the interpolation works on the raw
        // data.
        dstShape.transform(transform);
    }

    //parse binary data.
    public static void setPathsData(Context context) {

        // The asset is read as big-endian values: a short count N, then N shorts giving each
        // outline's segment count, then six floats per segment. Any exception is swallowed, which
        // can leave fewer than 12 entries, and start() and init check for that.
        spinnerData.clear();
        DataInputStream assetsReader = null;

        try {
            assetsReader = new DataInputStream(new BufferedInputStream(context.getAssets().open(PATH_LINKER)));

            short numOfPableLength = assetsReader.readShort();
            int[] pTableLength = new int[numOfPableLength];
            for (int i = 0; i < numOfPableLength; i++) { pTableLength[i] = assetsReader.readShort(); }

            for (int i = 0; i < numOfPableLength; i++) {
                List paths = new ArrayList();
                List pathData = new ArrayList();
                for (int j = 0; j < pTableLength[i]; j++) {
                    float[] pathPoints = new float[6];
                    for (int k = 0; k < 6; k++) {
                        pathPoints[k] = assetsReader.readFloat();
                    }
                    pathData.add(pathPoints);
                }
                paths.add(pathData);
                spinnerData.add(paths);
            }

        } catch (Exception e) {
        } finally {
            // The stream is closed on every path, and an error on close is ignored.
            if (assetsReader != null) {
                try { assetsReader.close(); } catch (Exception e) {}
            }
        }
    }

    /**
     * Requests to change the layer type are ignored, both for this view and for subclasses.
     */
    @Override public void setLayerType(int layerType, Paint paint) { }

    /**
     * Shapes are rebuilt whenever the layout changes, because the centre depends on the view's
     * size.
     */
    @Override
    protected void onLayout(boolean bool, int left, int top, int right, int bottom){
        super.onLayout(bool, left, top, right, bottom);
        setShapes();
    }

    /**
     * Draws one ball. setShape rewrites its path in place and the owner calls invalidate
     * afterwards.
     */
    class PathView extends View {

        Paint shapePaint;
        Path shape = new Path();

        public PathView(Context context) {
            super(context);
            shapePaint = new Paint();
            shapePaint.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(shape, shapePaint);
        }
    }

    public double degree2radian(float degree) {
        // 0.017453292 is π/180, so 90 degrees gives about 1.5708 radians.
        return 0.017453292f * degree;
    }

    float lerp(float a, float b, float percent) {
        // lerp(10, 20, 0.25) = 12.5. A percent of 0 gives a and 1 gives b.
        return a + percent * (b - a);
    }

    /**
     * Runs on the main looper, so setShapes and the invalidate calls it makes stay on the UI
     * thread.
     */
    private Runnable redraw = new Runnable() {
        @Override
        public void run() {
            setShapes();
        }
    };
}
