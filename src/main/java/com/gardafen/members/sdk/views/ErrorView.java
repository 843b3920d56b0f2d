package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The error bar of the activity. Unlike other TDTextViews it keeps the default accessibility
 * delegate and can take focus, so TalkBack moves to it when an error is shown.
 */
public class ErrorView extends TDTextView {

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // TDTextView makes plain text unfocusable; requestFocus on the error needs it focusable.
        setFocusable(true);
    }
}
