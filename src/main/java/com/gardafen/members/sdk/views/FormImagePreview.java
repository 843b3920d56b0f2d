/*
 * Shows an image inside a form, either a bundled drawable named by the field or a photo preview
 * loaded once the view knows its width. The constructor sets margins and, when the field's action
 * data has an "image_size", a fixed size in pixels. onMeasure makes the measured height equal the
 * width and, on the first pass with a non-zero width, hands the width to PhotoHandler. setPhoto
 * stores the photo source and loads it at once only if a width is already known. The field returns
 * no value and ignores values set on it.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.PhotoHandler;

public final class FormImagePreview extends ImageView implements FieldValueHandler {
    public static String TYPE = "formImage";

    /**
     * Measured width in pixels; it stays 0 until the first measure pass, so image loads are put
     * off until then.
     */
    int width;
    /**
     * Holds PhotoHandler's result, so onMeasure tries again on later passes until a load reports
     * success.
     */
    boolean imageSet;
    String previewImage;
    Uri previewImageUri;

    private Field field;

    /**
     * Always reports success, unlike the checkbox container, which returns the helper's result.
     */
    public static boolean create(Context context, ViewGroup rootView, Field field, int index) {
        FormImagePreview view = new FormImagePreview(context, field);
        UIFactory.Helpers.addToRootView(view, rootView, index);
        UIFactory.Helpers.applyFieldLayoutParams(context, field);
        return true;
    }

    public FormImagePreview(final Context context, final Field field) {
        super(context);
        this.field = field;
        field.view = this;
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        int paddingLeft = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // The drawable name is the field image in lower case with hyphens turned into underscores;
        // an id of 0 means no such resource, and then no image is set.
        int drawableID = context.getResources().getIdentifier(field.image.toLowerCase().replace("-", "_"), "drawable", context.getPackageName());
        if (drawableID != 0) {
            setImageResource(drawableID);
        }
        float scale = getResources().getDisplayMetrics().density;
        // Example: "{120,80}" becomes ["120","80"], which at density 2.0 gives 240x160 px with
        // FIT_CENTER; any other number of parts, or text that is not a number, is logged, and the
        // full-width params with CENTER_CROP stay in place.
        if (field.action != null && field.action.data != null && !field.action.data.optString("image_size").isEmpty()) {
            String imageSize = field.action.data.optString("image_size");
            try {
                imageSize = imageSize.replace("{", "").replace("}", "");
                String[] sizes = imageSize.split(",");
                if (sizes.length != 2) throw new Exception();
                float width = Float.parseFloat(sizes[0]);
                float height = Float.parseFloat(sizes[1]);
                params = new LinearLayout.LayoutParams(Math.round( width * scale), Math.round(height * scale));
                setScaleType(ImageView.ScaleType.FIT_CENTER);
            } catch (Exception e) {
                Logger.TDLogE(this," error parsing image_size: " + imageSize + " | " +  e.getMessage());
            }

        }
        // Footer images drop the standard horizontal margin and keep only the field's own padding.
        if (field.isFooter()) {
            paddingLeft = 0;
        }
        int left = paddingLeft + Math.round(field.padding.left * scale);
        // The top margin always includes a fixed 10 dp on top of the field's top padding; for
        // example, padding 5 at density 2.0 gives 20 + 10 = 30 px.
        int top = Math.round(10 * scale) + Math.round(field.padding.top * scale);
        int right = paddingLeft + Math.round(field.padding.right * scale);
        int bottom =  Math.round(field.padding.bottom * scale);
        params.setMargins(left, top, right, bottom);
        setLayoutParams(params);
    }

    public void setPhoto(Photo photo) {
        this.previewImageUri = photo.uri;
        this.previewImage = photo.pathTo;
        // Before the first measure pass the photo is only stored, and onMeasure loads it once a
        // width is known.
        if (width > 0) {
            setImage();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = this.getMeasuredWidth();
        // keep the preview square
        setMeasuredDimension(width, width);
        if (!imageSet && width > 0) {
            setImage();
        }
    }

    private void setImage() {
        imageSet = PhotoHandler.setPreviewImage(getContext(), width, this, previewImageUri, previewImage);
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_image_bottom_padding);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void conditionalFieldAction() {}

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void onConfigurationChanged() {

    }

    @Override
    public void setFieldValue(Object value) {

    }
}
