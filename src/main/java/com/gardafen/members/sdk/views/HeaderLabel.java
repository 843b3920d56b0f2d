package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

/**
 * The HeaderLabel class represents a header label view in a Gardafen member form.
 * It extends the TextView class and implements the FieldValueHandler interface.
 */
public final class HeaderLabel extends TextView implements FieldValueHandler {

    private LinearLayout.LayoutParams layoutParams;

    /**
     * Constructs a new HeaderLabel instance with the given context.
     *
     * @param context the context in which the HeaderLabel is created
     */
    public HeaderLabel(Context context) {
        super(context);
        init();
    }

    /**
     * Initializes the HeaderLabel by setting its text color, layout parameters,
     * and accessibility delegate.
     */
    private void init() {
        // setTextSize applies the whole header font, not only its size.
        setTextColor(Color.BLACK);
        setTextSize();
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        applyLayoutParams();
        ViewCompat.setAccessibilityDelegate(this, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Marks the label as a heading so screen readers can navigate by headings.
                info.setHeading(true);
            }
        });
    }

    /**
     * Applies the layout parameters to the HeaderLabel.
     */
    private void applyLayoutParams() {
        int hMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        layoutParams.setMargins(hMargin, 0, hMargin, 0);
        // Margins are reread from resources on every call, so a configuration change can pick up
        // new dimension values.
        this.setLayoutParams(layoutParams);
    }

    @Override
    public void setFieldValue(Object value) {
        // Do nothing for label
    }

    @Override
    public String getFieldValue() {
        // Do nothing for label
        return null;
    }

    @Override
    public int getBottomMargin() {
        // Unlike the other fields here, the header adds its own bottom spacing, taken from a
        // resource.
        return getResources().getDimensionPixelSize(R.dimen.gardafen_header_bottom_padding);
    }

    @Override
    public void onConfigurationChanged() {
        // Font and margins are reapplied because resource values may differ after a configuration
        // change.
        setTextSize();
        applyLayoutParams();
    }

    /**
     * Sets the text size of the HeaderLabel.
     */
    private void setTextSize() {
        TDFont textFont = TDFonts.fieldHeaderFont();
        TDFont.setFont(this, textFont);
    }

    @Override
    public void conditionalFieldAction() {
        // No operation required for HeaderLabel
    }

    @Override
    public Field getField() {
        // A header is not bound to a Field, so callers must handle null.
        return null;
    }
}
