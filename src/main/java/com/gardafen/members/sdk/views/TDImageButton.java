/*
 * Image button that tints itself with a chosen colour and switches to a highlight tint while it
 * has focus or is being pressed. setButtonColor stores both tints, and onFocusChanged and
 * onTouchEvent call highlight to choose between them; until a colour is set, the tint is left
 * alone. One menu button can also add an unread message count to its content description.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;

public class TDImageButton extends ImageView {

    /**
     * Null until setButtonColor runs; highlight treats null as the sign to leave the image
     * untouched.
     */
    private Integer buttonColor;
    private int highlightColor;

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        highlight(gainFocus);
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    public TDImageButton(Context context) {
        super(context);
        init();
    }

    public TDImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TDImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // On API 26 and later the system focus highlight is turned off, so the tint swap is the
        // only focus cue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            setDefaultFocusHighlightEnabled(false);
    }

    public void setButtonColor(int color) {
        buttonColor = color;

        setColorFilter(color);
        highlightColor = ColorUtils.getHighlightColor(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Highlight while pressed or moving, otherwise only when focused.
        if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)
            highlight(isFocused());
        else
            highlight(true);

        return super.onTouchEvent(event);
    }

    @SuppressLint({"GetContentDescriptionOverride"})
    @Override
    public CharSequence getContentDescription() {
        // For the progress bar menu button with TalkBack on and the new message indicator showing,
        // the count is appended; with 3 unread, " 3 unread messages." follows the existing
        // description.
        if (getId() == R.id.progress_bar_menu_button &&
                ApiInstance.isTalkbackEnabled() &&
                MainActivity.mainActivity.mcIndicatorsHelper.isNewMessageIndicatorShowing()) {

            return super.getContentDescription().toString() +
                    " " + MainActivity.mainActivity.mcIndicatorsHelper.getCurrentUnreadMessages() +
                    " unread messages.";
        } else {
            return super.getContentDescription();
        }
    }


    private void highlight(boolean isHighlighted) {
        if (buttonColor == null) {
            return;
        }

        // Set the highlight color filter / remove the highlight color filter
        if (isHighlighted)
            setColorFilter(highlightColor);
        else if (buttonColor != null)
            setColorFilter(buttonColor);

    }


}
