/*
 * Turns color names from layout data into ARGB ints and styles views with them. Brand colors set
 * on ApiInstance are preferred over the SDK's color resources for the named brand roles. Strings
 * with an "0x" prefix are parsed as hex RGB. Other helpers blend two colors, choose a cursor
 * drawable for a text field, and build button backgrounds: a ripple on Lollipop and later,
 * otherwise a state list with a pressed color. Border details come from an optional Layout.
 */
package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Layout;

import java.lang.reflect.Field;

public final class ColorUtils {

    public static int colorForColorString(Context context, String colorStr) {
        int color;
        // This light-blue resource is the result for null, empty and unrecognised names. It is the
        // resource itself, not the tertiary brand color.
        color = context.getResources().getColor(R.color.lightBlueColor);
        if (colorStr == null || colorStr.isEmpty()) {
        } else if (colorStr.equals("lightBlue")) {
            color = lightBlueColor(context);
        } else if (colorStr.equals("gray")) {
            color = context.getResources().getColor(R.color.secondaryGrayColor);
        } else if (colorStr.equals("lightGray")) {
            color = context.getResources().getColor(R.color.lightGrayColor);
        } else if (colorStr.equals("lighterGray")) {
            color = context.getResources().getColor(R.color.lighterGrayColor);
        } else if (colorStr.equals("darkGray")) {
            color = context.getResources().getColor(R.color.darkGrayColor);
        } else if (colorStr.equals("messageCellGray")) {
            color = context.getResources().getColor(R.color.messageCellGrayColor);
        } else if (colorStr.equals("semiTransparentWhite")) {
            // Alpha 0x33 is 51 of 255, about 20 % opaque white.
            color = 0x33FFFFFF;
        } else if (colorStr.equals("purple")) {
            color = brandPrimaryColor(context);
        } else if (colorStr.equals("primary")) {
            color = brandPrimaryColor(context);
        } else if (colorStr.equals("green")) {
            color = lightGreenColor(context);
        } else if (colorStr.equals("greenAccessible")) {
            color =context.getResources().getColor(R.color.lightGreenAccessible);
        } else if (colorStr.equals("white")) {
            color = Color.WHITE;
        } else if (colorStr.equals("black")) {
            color = Color.BLACK;
        } else if (colorStr.equals("clear")) {
            // The alpha byte is 0, so this color is fully transparent.
            color = 0xFFFFFF;
        } else if (colorStr.equals("error")) {
            color = errorYellowColor(context);
        } else if (colorStr.equals("errorText")) {
            color = errorTextColor(context);
        } else if (colorStr.equals("cvsRed")) {
            color = context.getResources().getColor(com.gardafen.members.sdk.R.color.cvs_red);
        } else if (colorStr.equals("red")) {
            color = 0xFFFF0000;
        } else if(colorStr.equals("partner_healthiestyou_orange")) {
                color = 0xFFF57C00;
        } else if (colorStr.equals("fieldTitleLabelTextColor")) {
            color = context.getResources().getColor(R.color.fieldTitleLabelTextColor);
        } else if (colorStr.contains("0x")) {

            color = colorFromHex(colorStr, color);

        } else if (colorStr.equalsIgnoreCase("yellow")) {
            color = Color.YELLOW;
        } else if (colorStr.equalsIgnoreCase("cyan")) {
            color = Color.CYAN;
        } else if (colorStr.equalsIgnoreCase("orange")) {
            color = Color.rgb(0xFF, 0xB6, 0x00);
        }
        return color;
    }

    public static int lightBlueColor(Context context) {
        // Each brand helper returns the ApiInstance value when one is set and otherwise the
        // matching resource color.
        Integer tertiaryColor = ApiInstance.tertiaryColor;
        if (tertiaryColor == null)
            return context.getResources().getColor(R.color.lightBlueColor);
        else
            return tertiaryColor;

    }

    public static int lightGreenColor(Context context) {
        Integer color = ApiInstance.secondaryColor;
        if (color == null)
            return context.getResources().getColor(R.color.lightGreenColor);
        else
            return color;
    }

    public static int brandPrimaryColor(Context context) {
        Integer color = ApiInstance.primaryColor;
        if (color == null)
            return context.getResources().getColor(R.color.brandPurpleColor);
        else
            return color;
    }

    public static int errorYellowColor(Context context) {
        Integer color = ApiInstance.errorColor;
        if (color == null)
            return context.getResources().getColor(R.color.errorYellowColor);
        else
            return color;
    }

    public static int errorTextColor(Context context) {
        Integer color = ApiInstance.errorTextColor;
        if (color == null)
            return context.getResources().getColor(R.color.error_text);
        else
            return color;
    }

    public static int colorFromHex(String color, int defaultColor) {
        try {
            // The six digits after the prefix are read as red, green and blue, and the result is
            // opaque. "0x336699" gives (51, 102, 153), and any characters after the eighth are
            // ignored. A string that is too short, such as "0xFFF", throws, and the default is
            // returned.
            int rgb[] = new int[3];
            for (int i = 0; i < 3; i++) {
                String component = color.substring(2 + (i * 2), 4 + (i * 2));
                rgb[i] = Integer.valueOf(component, 16);
            }
            return Color.rgb(rgb[0], rgb[1], rgb[2]);
        } catch (Exception e) {
            Logger.TDLogE(ColorUtils.class, "error parsing HEX color: " + e.getMessage());
            return defaultColor;
        }
    }

    /**
     * Generates highlight color based on fill color
     *
     * @param fillColor fill color
     * @return overlay color
     */
    public static @ColorInt int getHighlightColor(int fillColor) {
        return com.gardafen.members.sdk.internal.Graphics.highlightColor(fillColor);
    }

    public static int blendColor(int from, int to, float ratio) {
        // Each channel is interpolated linearly and truncated, and alpha is dropped. Black to
        // white at 0.5 gives 127 per channel; a ratio of 0 gives from and 1 gives to.
        int red = (int) ((Color.red(from) * (1 - ratio)) + (Color.red(to) * ratio));
        int green = (int) ((Color.green(from) * (1 - ratio)) + (Color.green(to) * ratio));
        int blue = (int) ((Color.blue(from)  * (1 - ratio)) + (Color.blue(to) * ratio));
        return Color.rgb(red, green, blue);
    }

    /**
     * A method to set the cursor drawable in text fields for different theme colors.
     * This is because when theming, the default behaviour changes the text input to the theme color and also changes the cursor to the theme color.
     * This method allows a replacement resource to be set and allows for the cursor to not blend into the input text
     *
     * @param fieldToChange The text input to set the cursor on
     * @param newColor The color (type) that the cursor should use
     */
    public static void setCursorColor(@NonNull EditText fieldToChange, @Nullable String newColor) {
        // Android 10 and later have a public setter for the cursor drawable. Older versions fall
        // back to setting the private field.
        final int newCursorResource = getCursorResource(newColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fieldToChange.setTextCursorDrawable(newCursorResource);
        } else {
            try {
                /* Developer warning: the legacy method for setting the cursor was a bit awkward.
                There is a piece in the TextView class where it gets the highlight color by accessing a drawable that should then be used for the cursor.
                 This next method, although quite horrible, just finds that drawable and sets it to another one
                */
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(fieldToChange, newCursorResource);
            } catch (Exception ignored) {
                // Setting the private field may fail; the cursor then keeps its default look
            }
        }
    }

    /**
     * Just a map of the resources based on a color string that is passed. Returns default resource if not defined
     *
     */
    private static int getCursorResource(@Nullable String newColor) {
        if (newColor == null) {
            return R.drawable.gardafen_cursor_blue;
        }

        int newCursorResource;
        switch (newColor) {
            case "purple":
                newCursorResource = R.drawable.gardafen_cursor_purple;
                break;
            case "green":
                newCursorResource = R.drawable.gardafen_cursor_green;
                break;
            default:
                newCursorResource = R.drawable.gardafen_cursor_blue;
        }

        return newCursorResource;
    }

    public static void setButtonBackground(View view, @ColorInt int color, boolean rounded) {
        // Uses a 4 dp corner radius converted to pixels, with no border.
        setButtonBackground(view, color, rounded, ApiInstance.density * 4, null);
    }

    public static void setButtonBackground(View view, @ColorInt int color, boolean rounded, float cornerRadius, Layout layout) {
        //handle optional border

        Integer borderThicknessPx = null;
        Integer borderColor = null;
        if (layout != null) {
            // Converts the border thickness from dp to pixels, truncated, so 1.5 dp at density 2
            // gives 3 px. A border is drawn only when both thickness and color are present.
            borderThicknessPx = layout.borderThickness != null ? (int) (layout.borderThickness * ApiInstance.density) : null;
            borderColor = layout.borderColor != null ? (int) layout.borderColor : null;
        }
        boolean hasBorder = borderThicknessPx != null && borderColor != null;

        // For a bordered white fill, the ripple is the border color at alpha 35 (255 × 0.14,
        // truncated). In every other case it is the highlight derived from the fill.
        @ColorInt int rippleColor = hasBorder && color == Color.WHITE ? androidx.core.graphics.ColorUtils.setAlphaComponent(borderColor, (int)(255 * 0.14f)) : getHighlightColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListDrawable drawable = new StateListDrawable();
            GradientDrawable layer = new GradientDrawable();
            layer.setColor(color);
            if (rounded) {
                layer.setCornerRadius(cornerRadius);
            }
            // Background
            if (hasBorder) {
                layer.setStroke(borderThicknessPx, borderColor);
            }
            // The same fill layer is registered for the enabled, activated and window-focused
            // states.
            drawable.addState(new int[] {
                    android.R.attr.state_enabled
            }, layer);
            drawable.addState(new int[] {
                    android.R.attr.state_activated
            }, layer);
            drawable.addState(new int[] {
                    android.R.attr.state_window_focused
            }, layer);

           // A single empty state set matches every state, so the ripple always uses rippleColor.
           // With a null mask, the content layer bounds the ripple.
           view.setBackground(new RippleDrawable(new ColorStateList(
                    new int[][] {new int[] {}},
                    new int[] {rippleColor}
            ), drawable, null));
        } else {
            StateListDrawable drawable = new StateListDrawable();
            GradientDrawable pressed = new GradientDrawable();
            GradientDrawable layer = new GradientDrawable();
            layer.setColor(color);
            pressed.setColor(rippleColor);

            if (rounded) {
                layer.setCornerRadius(cornerRadius);
                pressed.setCornerRadius(cornerRadius);
            }

            if (hasBorder) {
                layer.setStroke(borderThicknessPx, borderColor);
                pressed.setStroke(borderThicknessPx, borderColor);
            }

            // The pressed state must come first: StateListDrawable uses the first entry that
            // matches, and a pressed button is usually also enabled, so placing it after enabled
            // would hide the pressed color.
            drawable.addState(new int[] {
                    android.R.attr.state_pressed
            }, pressed);
            drawable.addState(new int[] {
                    android.R.attr.state_enabled
            }, layer);
            drawable.addState(new int[] {
                    android.R.attr.state_activated
            }, layer);
            drawable.addState(new int[] {
                    android.R.attr.state_window_focused
            }, layer);

            // Before Lollipop, press feedback is only this color swap, with no ripple.
            view.setBackground(drawable);
        }
    }
}
