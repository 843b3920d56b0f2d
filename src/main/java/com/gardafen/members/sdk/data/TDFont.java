/*
 * Wraps an Android Typeface and a size in pixels, with chained setters that switch between the
 * Effra faces held in ApiInstance. The italic flag is kept apart from the typeface: inItalics and
 * notItalics remap the face and set the flag, and the weight methods read the flag to choose the
 * italic or upright face. The static setFont helpers apply a font to a TextView or Paint and can
 * cap the user's text scaling. limitFontScale decides for a Field whether that cap is wanted.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;

import static com.gardafen.members.sdk.ApiInstance.EFFRA_BOLD;
import static com.gardafen.members.sdk.ApiInstance.EFFRA_BOLD_ITALIC;
import static com.gardafen.members.sdk.ApiInstance.EFFRA_LIGHT;
import static com.gardafen.members.sdk.ApiInstance.EFFRA_LIGHT_ITALIC;
import static com.gardafen.members.sdk.ApiInstance.EFFRA_MEDIUM;
import static com.gardafen.members.sdk.ApiInstance.EFFRA_MEDIUM_ITALIC;
import static com.gardafen.members.sdk.ApiInstance.EFFRA_REGULAR;
import static com.gardafen.members.sdk.ApiInstance.EFFRA_REGULAR_ITALIC;

public final class TDFont {

    /**
     * Passed as scaleRatio to setFont, it caps text at 1.2 times the size it would have without
     * user text scaling.
     */
    public static final float MAX_FONT_SCALE_RATIO = 1.2f;
    private Typeface typeface;
    private float size;
    /**
     * Starts false even if the given typeface is italic; only setItalic, inItalics and notItalics
     * change it.
     */
    private boolean isItalic = false;

    public TDFont(Typeface typeface) {
        this.typeface = typeface;
        // Default size of 10 pixels when none is given.
        size = 10;
    }

    public TDFont(Typeface typeface, float size) {
        this.typeface = typeface;
        this.size = size;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public float getSize() {
        return size;
    }

    public TDFont setSize(float size) {
        this.size = size;
        return this;
    }

    public TDFont setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public boolean isItalic() {
        return isItalic;
    }

    public TDFont setItalic(boolean italic) {
        isItalic = italic;
        return this;
    }

    public TDFont withSmallBodySize(Context context) {
        // Sizes come from dimension resources through getDimensionPixelSize, so they are whole
        // pixels for the current display, the same unit setFont applies.
        setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_small_body_size));
        return this;
    }

    public TDFont withRegularBodySize(Context context) {
        setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size));
        return this;
    }

    public TDFont withMediumBodySize(Context context) {
        setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_medium_body_size));
        return this;
    }

    public TDFont withLargeBodySize(Context context) {
        setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_large_body_size));
        return this;
    }

    public TDFont withHeaderSize(Context context) {
        // Displays at DENSITY_XXHIGH (480 dpi) or denser use the separate 3x header dimension.
        if ((context.getResources().getDisplayMetrics().densityDpi) >= DisplayMetrics.DENSITY_XXHIGH){
            setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_header_size_3x));
        } else {
            setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_header_size));
        }
        return this;
    }

    public TDFont inItalics() {
        // Upright faces map to their italic twin. Any other face, including one that is already
        // italic, becomes regular italic; for example, bold italic passed in ends as regular
        // italic.
        if (getTypeface().equals(EFFRA_LIGHT)) {
            this.setTypeface(EFFRA_LIGHT_ITALIC);
        }
        else if (getTypeface().equals(EFFRA_BOLD)) {
            this.setTypeface(EFFRA_BOLD_ITALIC);
        }
        else if (getTypeface().equals(EFFRA_REGULAR)) {
            this.setTypeface(EFFRA_REGULAR_ITALIC);
        }
        else if (getTypeface().equals(EFFRA_MEDIUM)) {
            this.setTypeface(EFFRA_MEDIUM_ITALIC);
        }
        else {
            this.setTypeface(EFFRA_REGULAR_ITALIC);
        }
        setItalic(true);
        return this;
    }

    public TDFont notItalics() {
        // Italic faces map back to their upright twin, and anything else becomes regular, so a
        // bold face passed in ends as regular.
        if (getTypeface().equals(EFFRA_LIGHT_ITALIC)) {
            this.setTypeface(EFFRA_LIGHT);
        }
        else if (getTypeface().equals(EFFRA_BOLD_ITALIC)) {
            this.setTypeface(EFFRA_BOLD);
        }
        else if (getTypeface().equals(EFFRA_REGULAR_ITALIC)) {
            this.setTypeface(EFFRA_REGULAR);
        }
        else if (getTypeface().equals(EFFRA_MEDIUM_ITALIC)) {
            this.setTypeface(EFFRA_MEDIUM);
        }
        else {
            this.setTypeface(EFFRA_REGULAR);
        }
        setItalic(false);
        return this;
    }

    public TDFont inBold() {
        // The weight methods read the isItalic flag, not the current typeface, so the flag decides
        // which variant is chosen.
        if (isItalic()) {
            return setTypeface(EFFRA_BOLD_ITALIC);
        }
        return setTypeface(EFFRA_BOLD);
    }

    public TDFont inMedium() {
        if (isItalic()) {
            return setTypeface(EFFRA_MEDIUM_ITALIC);
        }
        return setTypeface(EFFRA_MEDIUM);
    }

    public TDFont inLight() {
        if (isItalic()) {
            return setTypeface(EFFRA_LIGHT_ITALIC);
        }
        return setTypeface(EFFRA_LIGHT);
    }

    /**
     * Static, unlike the other weight methods, but it changes and returns the same font it is
     * given.
     */
    public static TDFont inRegular(TDFont font) {
        if (font.isItalic()) {
            return font.setTypeface(EFFRA_REGULAR_ITALIC);
        }
        return font.setTypeface(EFFRA_REGULAR);
    }

    public TDFont fontWithSize(Context context, int dimenResource) {
        return setSize(context.getResources().getDimensionPixelSize(dimenResource));
    }


    public static void setFont(TextView tv, TDFont font) {
        // Size is applied in raw pixels, so system font scaling is not applied to it again.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getSize());
        tv.setTypeface(font.getTypeface());
    }

    public static void setFont(TextView tv, TDFont font, float scaleRatio) {
        float fontSize = font.getSize();
        // The cap applies only when the user's scaling (scaledDensity over density) exceeds
        // scaleRatio. Example: density 2, scaledDensity 3, ratio 1.2 and size 30 px give 30 / 3 ×
        // 2.4 = 24 px, which is 1.2 times the 20 px the text would have without user scaling.
        if (ApiInstance.scaledDensity / ApiInstance.density > scaleRatio) {
            fontSize = fontSize / ApiInstance.scaledDensity * (scaleRatio * ApiInstance.density);
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        tv.setTypeface(font.getTypeface());
    }

    public static void setFont(Paint paint, TDFont font) {
        // Paint text size is also in pixels.
        paint.setTextSize(font.getSize());
        paint.setTypeface(font.getTypeface());
    }

    /**
     * True when the previous field in the same footer or body list is not added to root, or when
     * the field has any of the four sizing options; a null field gives false.
     */
    public static boolean limitFontScale(Field field) {
        boolean limitFontScale = false;
        if (field == null) {
            return false;
        }

        // Footer fields are checked only against the footer list, and body fields against
        // screen.fields. Example: a field at index 2 whose neighbour at index 1 has addedToRoot
        // false gives true. Index 0, or -1 for a field not in the list, skips the check.
        if (field.isFooter() && field.screenFooter !=null) {
            int index = field.screenFooter.footerFields.indexOf(field);
            if (index > 0) {
                Field currentPrev = field.screenFooter.footerFields.get(index-1);
                if (currentPrev != null && !currentPrev.addedToRoot) {
                    limitFontScale = true;
                }
            }
            // if the field is first in footer, regular value
        } else if (field.screen != null) {
            int index = field.screen.fields.indexOf(field);
            if (index > 0) {
                Field currentPrev = field.screen.fields.get(index-1);
                if (currentPrev != null && !currentPrev.addedToRoot) {
                    limitFontScale = true;
                }
            }
            // if the field is first in screen, regular value
        }

        if (limitFontScale
                || field.params.contains("TDFieldOptionSingleLine")
                || field.params.contains("TDFieldOptionThirdSize")
                || field.params.contains("TDFieldOptionHalfSize")
                || field.params.contains("TDFieldOptionTwoThirdsSize")) {
            return true;
        }

        return limitFontScale;
    }

}
