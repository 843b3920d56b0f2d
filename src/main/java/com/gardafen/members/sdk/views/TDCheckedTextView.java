package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.gardafen.members.sdk.utils.Misc;

/**
 * CheckedTextView that applies the app typeface based on its XML attributes.
 */
public final class TDCheckedTextView extends CheckedTextView {
    /**
     * Runs after super, so the typeface chosen from attrs replaces the one the superclass set.
     */
    public TDCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Misc.manageTextViewTypeface(context, this, attrs);
    }
}
