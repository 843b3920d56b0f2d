/*
 * Shows a completion screen. On start it registers the device for push, clears the shared
 * KinsaViewController.kinsaData, and posts delayedAction to the activity handler with a 1500 ms
 * delay, which then requests the screen action. Pausing or stopping removes that pending post so
 * it cannot fire once the screen has left the foreground.
 */
package com.gardafen.members.sdk.controllers.shared;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.KinsaViewController;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;

import java.util.HashMap;

public final class AllSetViewController extends BaseViewController
{
    public static final String NAME = "AllSetViewController";

    /**
     * Held in a field so the same instance can be both posted and removed. Handler.removeCallbacks
     * matches the Runnable by identity, so a new Runnable would not cancel the posted one.
     */
    private Runnable delayedAction = new Runnable()
    {
        @Override
        public void run() {
            screenActionRequested();
        }
    };

    // ---------------------------- LIFE CYCLE METHODS -------------------------------------

    @Override
    public void onPause()
    {
        mainAct.getHandler().removeCallbacks(delayedAction);
    }

    @Override
    public void onStop()
    {
        mainAct.getHandler().removeCallbacks(delayedAction);
    }

    @Override
    public void onStart(@NonNull ScreenActivityType screenActType,
                        @Nullable HashMap<ScreenTransitionDataKey, Object> inputData)
    {
        super.onStart(screenActType, inputData);
        ApiInstance.activityHelper.registerDeviceInfoForPush();
        KinsaViewController.kinsaData = null;
        mainAct.getHandler().postDelayed(delayedAction,  1500);
    }

}
