/*
 * Accessibility delegate that hides hover-enter and accessibility-focus events, and refuses
 * accessibility-focus requests, while the main activity's PIN prompt is showing. Focus requests
 * are also refused while a video consult is running. Other events and actions go to the default
 * handling.
 */
package com.gardafen.members.sdk.utils;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;

public class TDAccessibilityDelegate extends View.AccessibilityDelegate {

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        if ((eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER
                || eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                && MainActivity.mainActivity.pinPromptShowing) {
            return;
        }
        super.sendAccessibilityEvent(host, eventType);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // Returning false without calling super reports the focus action as not performed, so the
        // view does not take accessibility focus.
        if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS && (MainActivity.mainActivity.pinPromptShowing || ApiInstance.videoConsultRunning)) {
            return false;
        }
        return super.performAccessibilityAction(host, action, args);
    }

}
