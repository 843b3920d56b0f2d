/*
 * Shows an image inside a FrameLayout, either clipped to a circle through a BitmapShader, drawn
 * with a plain matrix, or replaced by text over a filled circle, with a centered progress spinner
 * drawn above it. Instances come from XML, where they are always circles, or from a Field whose
 * text gives "{w,h}" in dp and whose params flags choose alignment, edge-to-edge sizing and circle
 * shape. A non-empty field image URL starts a load through MainActivity.loadImage. On success the
 * bitmap is stored, and displayImage computes the scale and translate matrix and, for circles, the
 * shader, then invalidates the inner CircleImageView. That view's onDraw reads the shared fields
 * image, text, size, width, height, matrix and the paints. Edge-to-edge views resize to the cell
 * width at the original aspect ratio in a layout change listener, and they display a URL image
 * only once that layout has been applied.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.imageloader.OnCompleteListener;
import com.gardafen.members.sdk.utils.imageloader.OnFailListener;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

/**
 * Image view that loads its image from a url and can draw it inside a circle.
 */
public final class WebImageView extends FrameLayout implements FieldValueHandler, IndicatorViewActions {
    public static String TYPE = "webImage";

    protected Matrix matrix = new Matrix();
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint insidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected String text = "";

    /**
     * The smaller of width and height in pixels, used as the circle diameter and as the frame for
     * scaling.
     */
    protected float size;
    protected int height;
    protected int width;

    private CircleImageView imageView;

    protected Bitmap image;
    /**
     * When true, the image is drawn unscaled and centred in a size by size square.
     */
    public boolean contentModeCenter;
    protected ImageLoadingListener listener;
    protected TDProgressSpinner spinner;
    protected Context context;

    private Field field;
    private LinearLayout.LayoutParams layoutParams;

    public boolean doesHaveBorder = false;
    /**
     * True for XML instances; for Field instances it becomes true only when the
     * TDFieldOptionIsCircleShape flag is present.
     */
    boolean isCircleShape;
    /**
     * Set once a URL load succeeds; it switches setImageMatrix to centring the scaled image within
     * the full width or height.
     */
    boolean imageLoadedWithUrl;

    /**
     * Set after the edge-to-edge layout params have been applied, which lets URL images for such
     * fields be displayed.
     */
    private boolean layoutSet;

    /**
     * AppUI create function which creates the view for the field and adds it to the root view.
     *
     * @param context   The context of the AppUI class.
     * @param rootView  The root view of the AppUI.
     * @param field     The Field object specifying what should be rendered.
     * @param position  The position in the root view.
     */
    public static boolean create(Context context, ViewGroup rootView, Field field, int position)
    {
        // CREATE THE WEBIMAGE VIEW
        final WebImageView webImageView = new WebImageView(context, field);

        UIFactory.Helpers.addToRootView(webImageView, rootView, position);

        if (rootView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }

        // Always returns true.
        return true;
    }

    public WebImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        isCircleShape = true;

        init(context);

        try {
            // Reads layout_width and layout_height in pixels; a missing attribute yields 0, which
            // leaves size 0, and setCircleShader then does nothing.
            int[] attrs = new int[] {android.R.attr.layout_width, android.R.attr.layout_height};

            TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, attrs, 0, 0);
            width = a.getLayoutDimension(0, 0);
            height = a.getLayoutDimension(1, 0);
            a.recycle();
            setSize();
        }
        catch (Exception ignored) {}
    }

    public WebImageView(final Context context, final Field field) {
        super(context);

        this.field = field;
        // Back reference so other code reaching the field can find this view.
        field.view = this;

        init(context);

        float displayScale = this.getResources().getDisplayMetrics().density;

        try {
            // For example, field.text "{80,60}" at density 2 gives width 160 and height 120, and
            // size then becomes 120; a parse failure leaves all three at 0.
            String[] bounds = field.text.replace("{", "").replace("}", "").split(",");
            width = Math.round(Integer.parseInt(bounds[0]) * displayScale);
            height = Math.round(Integer.parseInt(bounds[1]) * displayScale);

            setSize();
        }
        catch (Exception ignored) {}

        if (field.action != null) {
            // The click listener is wired only when the field has an action, and
            // field.clickActionListener is read at click time, so it can be assigned after
            // construction.
            setOnClickListener(v -> {
                if (field.clickActionListener != null) {
                    field.clickActionListener.onFieldClicked(field);
                }
            });
        }

        int leftRightPadding = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

        // IF IMAGE IS TO BE EDGE TO EDGE, SETUP AND ADD LAYOUT CHANGE LISTENER
        if (field.params.contains("TDFieldOptionEdgeToEdge"))
        {
            // Edge-to-edge ignores the general horizontal margin and starts with height 0 until
            // the layout listener computes the real height.
            leftRightPadding = 0;
            this.layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);

            this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    // MAKE THE WIDTH THE WIDTH OF THE CELL AND NEW HEIGHT BASED ON THE OLD ASPECT RATIO
                    float aspect = (float) width / (float) height;

                    width = v.getWidth();
                    height = Math.round((float)width / aspect);

                    // setLayoutParams triggers another layout and so another call here; returning
                    // when the size is unchanged ends that cycle.
                    if (layoutSet && layoutParams.width == width && layoutParams.height == height) return;

                    layoutParams.width = width;
                    layoutParams.height = height;

                    // CHANGE THE LAYOUT ON FIELD
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {

                            setLayoutParams(layoutParams);
                            layoutSet = true;
                        }
                    });

                    // Redraws at the new width and height; image is only drawn if it has already
                    // been loaded.
                    displayImage();
                }
            });
        }
        else {
            // Fixed pixel size taken from the field's dp bounds.
            this.layoutParams = new LinearLayout.LayoutParams(width, height);
        }

        if (field.params.contains("TDFieldOptionLeft")) {
            // Horizontal margin is the general margin plus the field padding scaled to pixels; for
            // example, padding 8 at density 2 with a 16 px margin gives 32 px.
            layoutParams.leftMargin = leftRightPadding + Math.round(field.padding.left * displayScale);
            layoutParams.gravity = Gravity.LEFT;
        }
        else if (field.params.contains("TDFieldOptionRight")) {
            layoutParams.rightMargin = leftRightPadding + Math.round(field.padding.right * displayScale);
            layoutParams.gravity = Gravity.RIGHT;
        }
        else {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        }

        // field.topMargin is added as is, without density scaling.
        layoutParams.topMargin = Math.round(field.padding.top * displayScale) + field.topMargin;
        layoutParams.bottomMargin = Math.round(field.padding.bottom * displayScale);

        this.setLayoutParams(layoutParams);

        // This flag can only turn the circle shape on; without it the shape stays false.
        if (field.params.contains("TDFieldOptionIsCircleShape")) {
            isCircleShape = true;
        }

        if (!field.image.isEmpty()) {
            // field.image must be non-null here because isEmpty is called on it.
            loadImageWithUrl(field.image, field.params.contains("TDFieldOptionIsPublicUrl"));
        }

        // Only the presence of the "available_now" entry matters, not its value; it adds a green 4
        // dp border.
        if (field.data.get("available_now") != null) {
            setBorder("green", 4);
        }
    }

    private void init(Context context) {
        this.context = context;

        // The inner view is added first so the spinner, added second, draws on top of it.
        imageView = new CircleImageView(context);
        this.addView(imageView);

        spinner = new TDProgressSpinner(context);
        spinner.setAlpha(0.5f);

        int spinnerSize = getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(spinnerSize, spinnerSize);
        layoutParams.gravity = Gravity.CENTER;

        this.addView(spinner, layoutParams);

        // Hidden until a load starts or startActivityIndicatorView is called.
        spinner.setVisibility(GONE);
    }

    public void loadImageWithUrl(@Nullable String imageUrl, boolean bPublic) {
        loadImageWithUrl(imageUrl, null, bPublic);
    }

    public void loadImageWithUrl(@Nullable String imageUrl, @Nullable final OnFailListener onFailListener, boolean bPublic) {
        Logger.TDLogI(this, " loading image for url: " + imageUrl + " isPublic:" + bPublic);
        // The spinner shows only once loading starts. Loading only happens when the context is
        // MainActivity.
        if (imageUrl == null || imageUrl.isEmpty()) {
            if(onFailListener != null)
            onFailListener.onFailure();
            return;
        }

        if (context instanceof MainActivity) {
            this.spinner.setVisibility(VISIBLE);
            ((MainActivity) context).loadImage(imageUrl, null, new OnCompleteListener() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    // A null bitmap is ignored without calling either listener.
                    if (bitmap == null) return;

                    WebImageView.this.image = bitmap;

                    imageLoadedWithUrl = true;

                    // IF DONT NEED TO WAIT FOR LAYOUT OR LAYOUT IS SET, DISPLAY
                    if (field == null || !field.params.contains("TDFieldOptionEdgeToEdge")) {
                        displayImage();
                    }
                    else {
                        if (layoutSet) {
                            displayImage();
                        }
                    }

                    if (WebImageView.this.listener != null) {
                        WebImageView.this.listener.onImageLoaded();
                    }

                    WebImageView.this.spinner.setVisibility(GONE);
                }

                @Override
                public void onFailure() {
                    if (onFailListener != null) {
                        onFailListener.onFailure();
                    }

                    WebImageView.this.spinner.setVisibility(GONE);
                }
            }, bPublic);
        }
    }

    /**
     * Child view that does all the drawing, using the enclosing view's image, text, sizes, matrix
     * and paints.
     */
    private class CircleImageView extends View {
        public CircleImageView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Nothing is drawn until either an image or text is present.
            if (image == null && text.isEmpty()) return;

            // The text circle is 1 px smaller than half of size.
            float radius = size / 2 - 1;
            int x = canvas.getWidth() / 2;
            // Centres the text vertically: ascent is negative and descent positive, so with ascent
            // -30 and descent 8 the baseline lands 11 px below the centre.
            int y = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)) ;

            // Non-empty text takes precedence over the image.
            if (!text.isEmpty()) {
                canvas.drawCircle(width / 2f, height / 2f, radius, insidePaint);
                if (doesHaveBorder) {
                    canvas.drawCircle(width / 2f, height / 2f, radius, borderPaint);
                }
                canvas.drawText(text, x, y, textPaint);
            } else {
                if (isCircleShape) {
                    // The paint carries the image shader, so filling this circle shows the image
                    // clipped to the circle.
                    canvas.drawCircle(width / 2f, height / 2f, size / 2f, paint);

                    if (doesHaveBorder) {
                        // The stroke is inset by half its width so it stays inside the circle; for
                        // example, size 120 with an 8 px stroke draws at radius 56, so its outer
                        // edge is at 60.
                        canvas.drawCircle(width / 2f, height / 2f, size / 2f - (borderPaint.getStrokeWidth() / 2f), borderPaint);
                    }
                }
                else {
                    // Non-circle mode draws the bitmap directly through the computed matrix.
                    canvas.drawBitmap(image, matrix, paint);
                }
            }
        }
    }

    public void displayImage() {
        // Does nothing until a bitmap has been set; isCircleShape chooses between building a
        // shader and only updating the matrix.
        if (image == null) return;

        if (isCircleShape) {
            setCircleShader();
        }
        else {
            setImageMatrix();
        }

        this.imageView.invalidate();
    }

    protected void setCircleShader() {
        // With any dimension at 0 there is no frame to fit, so the paint is left unchanged.
        if (size == 0 || width == 0 || height == 0) return;

        if (image == null) return;

        setImageMatrix();

        // The shader uses a copy of the image and clamps its edges; the matrix maps the bitmap
        // into view coordinates.
        Bitmap shadedImage = Bitmap.createBitmap(image);
        BitmapShader bitmapShader = new BitmapShader(shadedImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        bitmapShader.setLocalMatrix(matrix);
        paint.setShader(bitmapShader);
    }

    protected void setImageMatrix() {
        // Builds a scale followed by a translation for the image in three modes: unscaled and
        // centred, fit to the frame, or edge-to-edge fill of the width.
        float scale = 1;
        float translateX = 0, translateY = 0;

        // IF CONTENT MODE IS CENTER, CENTER THE UNSCALED IMAGE WITHIN THE FRAME
        if (contentModeCenter) {
            // For example, size 120 with an 80 by 60 image gives translations of 20 and 30.
            translateX = (size - image.getWidth()) / 2;
            translateY = (size - image.getHeight()) / 2;
        }
        else {
            // FIT THE IMAGE TO THE FRAME UNLESS IN EDGE TO EDGE MODE
            if (field == null || !field.params.contains("TDFieldOptionEdgeToEdge")) {

                boolean scaledForHeight = false;
                boolean scaledForWidth = false;

                // VERTICAL IMAGE
                if (image.getHeight() > image.getWidth()) {
                    // A portrait image is first scaled so its width fills size, then reduced if
                    // its height would exceed the frame; for example, 300 by 600 into 160 by 120
                    // with size 120 gives 0.4, then 0.2, with translateY -30.
                    scale = size / image.getWidth();

                    // RESCALE IF HEIGHT IS GREATER THAN THE FRAME HEIGHT
                    if ((image.getHeight() * scale) > height) {
                        scale = (float) height / image.getHeight();
                        scaledForHeight = true;
                    }

                    // FIND THE TRANSLATION AMOUNT NEEDED TO BRING SCALED IMAGE INTO THE CIRCLE FRAME (ONLY NEEDED FOR THE HEIGHT)
                    translateY = (-((image.getHeight() - image.getWidth()) / 2f)) * scale;     // this value can be negative - just so positions offsets after scaling
                }
                else {  // HORIZONTAL IMAGE

                    // A landscape image is first scaled so its height fills size, then reduced if
                    // its width would exceed the frame; for example, 400 by 200 into 160 by 120
                    // gives 0.6, then 0.4, with translateX -40.
                    scale = size / image.getHeight();

                    if ((image.getWidth() * scale) > width) {
                        scale = (float) width / image.getWidth();
                        scaledForWidth = true;
                    }

                    // FIND THE TRANSLATION AMOUNT NEEDED TO BRING SCALED IMAGE INTO THE CIRCLE FRAME (ONLY NEEDED FOR THE WIDTH)
                    translateX = (-((image.getWidth() - image.getHeight()) / 2f)) * scale;
                }

                // IF IS SCALED FOR FULL WIDTH, CENTER IN MIDDLE OF PARENT HEIGHT, IF SCALED FOR FULL HEIGHT, CENTER IN MIDDLE OF PARENT WIDTH
                if (imageLoadedWithUrl) {
                    // For URL images the crop offsets are replaced by centring along the unfilled
                    // axis; in the examples above, translateX becomes 50 for the portrait image
                    // and translateY becomes 20 for the landscape one.
                    translateX = 0;
                    translateY = 0;

                    if (scaledForWidth) {
                        translateY = (height - (image.getHeight() * scale)) / 2;
                    }
                    else if (scaledForHeight) {
                        translateX = (width - (image.getWidth() * scale)) / 2;
                    }
                }

            } else {
                // Edge-to-edge scales the image to the full view width and centres it vertically;
                // for example, 720 by 480 into 360 by 270 gives scale 0.5 and translateY 15.
                scale = width / (float) image.getWidth();

                translateX = (width - (image.getWidth() * scale)) / 2;
                translateY = (height - (image.getHeight() * scale)) / 2;
            }
        }

        // setScale resets the matrix, so repeated calls do not accumulate; postTranslate applies
        // the offsets in view pixels after scaling.
        matrix.setScale(scale, scale);
        // TRANSLATE THE INNER IMAGE WITHIN THE CIRCLE FRAME AFTER IT'S BEEN SCALED TO SHOW PROPORTIONAL
        matrix.postTranslate(translateX, translateY);
    }

    private void setSize() {
        // size takes the smaller dimension so a circle of that diameter fits in both directions.
        size = width;
        if (width > height) size = height;
    }

    /**
     * Takes height before width; it updates size but does not redisplay the image.
     */
    public void setSize(int height, int width) {
        this.height = height;
        this.width = width;
        setSize();
    }

    public void setBorder(String color) {
        setBorder(color, 1);
    }

    public void setBorder(String color, int widthDp) {
        doesHaveBorder = true;

        borderPaint.setColor(ColorUtils.colorForColorString(context, color));
        borderPaint.setStyle(Paint.Style.STROKE);

        // Converts dp to pixels; for example, 4 dp at density 2 gives an 8 px stroke. The border
        // is not redrawn until the next invalidate.
        float weight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, context.getResources().getDisplayMetrics());

        borderPaint.setStrokeWidth(weight);
    }

    public void setText(String text, int backgroundColor) {
        // Text is drawn white, centred horizontally on x, over a filled circle of backgroundColor.
        textPaint.setColor(ColorUtils.colorForColorString(context, "white"));
        TDFont.setFont(textPaint, TDFonts.initialsFont());
        textPaint.setTextAlign(Paint.Align.CENTER);

        this.text = text;

        insidePaint.setColor(backgroundColor);
        insidePaint.setStyle(Paint.Style.FILL);
    }

    public void setOnImageLoadedListener(ImageLoadingListener listener) {
        this.listener = listener;
    }

    public void loadStaticImage(int imageResourceInt) {
        // Loads synchronously from a resource; an unsupported drawable type throws
        // IllegalArgumentException.
        setImage(getBitmap(imageResourceInt));

        displayImage();
    }

    private Bitmap getBitmap(int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);

        if (drawable instanceof BitmapDrawable) {
            // Bitmap resources are decoded directly from the resource id instead of from the
            // drawable already obtained.
            return BitmapFactory.decodeResource(context.getResources(), drawableRes);
        }
        else if (drawable instanceof VectorDrawable) {
            return getBitmap((VectorDrawable) drawable);
        }
        else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }

    private Bitmap getBitmap(VectorDrawable vectorDrawable) {
        // Rasterizes the vector at its intrinsic size into a new ARGB_8888 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);

        return bitmap;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public interface ImageLoadingListener {
        void onImageLoaded();
    }

    //region Field Value Handler Overrides

    @Override
    public Object getFieldValue() {
        // This view carries no value as a field.
        return null;
    }

    @Override
    public void setFieldValue(Object o) {}

    @Override
    public void conditionalFieldAction() {}

    @Override
    public int getBottomMargin() {
        return 0;
    }
    //endregion

    //region Indicator View Actions Overrides
    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void startActivityIndicatorView() {
        // The spinner takes its colours from the field before it is shown.
        this.spinner.setColorScheme(this.field);
        this.spinner.setVisibility(VISIBLE);
        // Announces the loading state to accessibility services.
        announceForAccessibility("Loading.");
    }

    @Override
    public void stopActivityIndicatorView() {
        this.spinner.setVisibility(GONE);
    }

    //endregion

    // region event handlers

    @Override
    public void onConfigurationChanged() {

    }

    //endregion
}
