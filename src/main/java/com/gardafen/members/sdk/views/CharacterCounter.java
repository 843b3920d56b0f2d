package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.TDFonts;

/**
 * Shows how many characters a text field holds, in a label it adds under the field's view
 * (TDFieldOptionShowCharacterCounter).
 */
public final class CharacterCounter {

    private final TextView label;

    /**
     * @param context may be null when the host is not a MainActivity; the field's view gives one then.
     */
    public CharacterCounter(Context context, Field field) {
        View fieldView = field.view;
        label = new TextView(context != null ? context : fieldView.getContext());
        label.setGravity(Gravity.END);
        label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setFont();
        updateCount(field.text == null ? 0 : field.text.length());
        if (fieldView instanceof ViewGroup) {
            ((ViewGroup) fieldView).addView(label);
        }
    }

    public void updateCount(int length) {
        label.setText(String.valueOf(length));
    }

    public void setFont() {
        TDFont.setFont(label, TDFonts.fieldTitleLabelFont());
    }
}
