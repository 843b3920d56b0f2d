/*
 * Ties a Spinner to a form Field and its ActivityBase. It refuses to open when the field's params
 * contain "TDFieldOptionLocked". Opening, whether by click or by gaining focus in touch mode, sets
 * mOpenInitiated, tells the listener and hides the activity's error. Closing is not detected here;
 * outside code must call performClosedEvent. Accessibility scroll actions step the selection by
 * one, accessibility focus schedules a spoken hint, and TYPE_VIEW_SELECTED events are dropped.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.data.Field;

public final class ObservableSpinner extends android.widget.Spinner {

    private ActivityBase activity;
    private boolean mOpenInitiated = false;
    private OnSpinnerEventsListener mListener;
    private Field field;

    public ObservableSpinner(ActivityBase activity, int mode, Field field) {
        super(activity, mode);
        this.activity = activity;
        this.field = field;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Locked fields return before super.onFocusChanged, so the base Spinner never sees the
        // focus change.
        if (field.params.contains("TDFieldOptionLocked")) {
            return;
        }
        // In touch mode, gaining focus opens the dropdown at once, so a single tap both focuses
        // and opens it.
        if (gainFocus && isInTouchMode()) {
            performClick();
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean performClick() {
        // A locked field reports the click as unhandled, and no open event or error change takes
        // place.
        if (field.params.contains("TDFieldOptionLocked")) {
            return false;
        }
        // register that the Spinner was opened so we have a status indicator
        mOpenInitiated = true;
        if (mListener != null) {
            mListener.onSpinnerOpened();
        }
        activity.hideError();
        return super.performClick();
    }

    public void setSpinnerEventsListener(
            OnSpinnerEventsListener onSpinnerEventsListener) {
        mListener = onSpinnerEventsListener;
    }

    /**
     * Propagate the closed Spinner event to the listener from outside.
     */
    public void performClosedEvent() {
        mOpenInitiated = false;
        if (mListener != null) {
            mListener.onSpinnerClosed();
        }
    }

    /**
     * Listener interface for the spinner events state.
     */
    public interface OnSpinnerEventsListener {

        /**
         * Callback triggered when the spinner was opened.
         */
        void onSpinnerOpened();

        /**
         * Callback triggered when the spinner was closed.
         */
        void onSpinnerClosed();

    }

    public boolean hasBeenOpened() {
        return mOpenInitiated;
    }

    /**
     * Closes the dropdown through the detach callback. It does not touch mOpenInitiated or the
     * listener; performClosedEvent does that.
     */
    public void forceCloseDropdown() {
        onDetachedFromWindow();
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // The base action runs first, and its result is returned no matter which of the extra
        // steps below runs.
        boolean result = super.performAccessibilityAction(action, arguments);
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            setSelection(getSelectedItemPosition() + 1);
        } else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            setSelection(getSelectedItemPosition() - 1);
        } else if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
            // The hint is posted 100 ms later on the activity's handler. It names the field only
            // when field.title is non-null and non-empty.
            activity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (field.title != null && !field.title.isEmpty()) {
                        announceForAccessibility("Double tap to change " + field.title + " dropdown selection.");
                    } else {
                        announceForAccessibility("Double tap to change dropdown selection.");
                    }
                }
            }, 100);
        }
        return result;
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // Selected events are swallowed, so a change of selection is not announced automatically.
        if (AccessibilityEvent.TYPE_VIEW_SELECTED == eventType) {
            return;
        }
        super.sendAccessibilityEvent(eventType);
    }

}
