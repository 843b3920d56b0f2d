/*
 * Drives a one-shot UI change from a JSON timestamp: the constructor parses "enable_timestamp",
 * then either applies the change at once or disables the view and schedules the change on a
 * java.util.Timer. The timer task posts back through a Handler bound to the constructing thread,
 * so the view is only touched on that thread. The trigger type and color are fixed in the
 * constructor and read later by the task.
 */
package com.gardafen.members.sdk.utils;

import android.os.Handler;
import android.view.View;

import com.gardafen.members.sdk.views.CallToActionButton;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

/**
 * Enables a view, or gives it a configured color, once the "enable_timestamp" in the timer values
 * is reached. When the timestamp has already passed, a color trigger applies the color at once.
 */
public class UITimer {
    enum TriggerType {COLOR, ENABLE}
    /**
     * ENABLE unless trigger_type is exactly "color_change"; enableColor is only resolved in that
     * case.
     */
    private TriggerType triggerType  = TriggerType.ENABLE;
    private int enableColor;
    private Handler handler;
    private View view;

    public UITimer(View viewToEnable, JSONObject timerValues) {
        handler = new Handler();
        this.view = viewToEnable;

        if (timerValues.optString("trigger_type").equals("color_change")) {
            triggerType  = TriggerType.COLOR;
            enableColor = ColorUtils.colorForColorString(viewToEnable.getContext(), timerValues.optString("color"));
        }
        Integer secondsDiff = getSecondsDiff(timerValues);

        // A missing or unparsable timestamp leaves the view untouched.
        if (secondsDiff == null) {
            return;
        }

        Logger.TDLogI(this, "secondsDiff: " + secondsDiff);

        // set the timer if there is time diff and the diff is a positive number
        if (secondsDiff > 0) {
            // Only ENABLE disables up front; with a zero or negative diff an ENABLE trigger leaves
            // the view as it is, while COLOR is applied at once below.
            if (triggerType == TriggerType.ENABLE) {
                viewToEnable.setEnabled(false);
            }

            setEnableTimer(secondsDiff);
        } else if (triggerType == TriggerType.COLOR) {
            setEnableColor();
        }

    }

    private void setEnableTimer(int secondsDiff) {
        // sanity cap to avoid timer that is set a long time from now
        int cap_seconds = 60 * 60;
        // Diffs above 3600 seconds schedule nothing, so an ENABLE view disabled by the constructor
        // stays disabled for this instance.
        if (secondsDiff > cap_seconds) {
            return;
        }

        Logger.TDLogI(this, "setting enable timer for " + secondsDiff + " seconds");
        Timer pullTimer = new Timer();
        TimerTask pullTimerTask = new TimerTask() {
            public void run() {
                handler.post(() -> {
                    // must run on UI thread
                    if (triggerType == TriggerType.ENABLE) {
                        view.setEnabled(true);
                    } else if (triggerType == TriggerType.COLOR) {
                        setEnableColor();
                    }


                });
                // Cancelling after the single run ends the Timer's background thread.
                pullTimer.cancel();
            }
        };
        // Seconds to milliseconds: a diff of 90 schedules the task 90000 ms ahead.
        pullTimer.schedule(pullTimerTask, secondsDiff * 1000);
    }

    private void setEnableColor() {
        if (this.view instanceof CallToActionButton) {
            ((CallToActionButton)this.view).setColor(this.enableColor);
        }
        else {
            this.view.setBackgroundColor(this.enableColor);
        }
    }

    private Integer getSecondsDiff(JSONObject inputVals) {
        String enable_timestamp = inputVals.optString("enable_timestamp");

        DateTime base = new DateTime(System.currentTimeMillis());
        DateTimeFormatter form = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
        int secondsDiff = 0;
        try {
            // An absent key yields an empty string, which fails to parse and makes this method
            // return null.
            DateTime enableDate = form.parseDateTime(enable_timestamp);
            // Whole seconds from now to the timestamp, negative once it has passed.
            Seconds secondsBetween = Seconds.secondsBetween(base, enableDate);
            secondsDiff = secondsBetween.getSeconds();

        } catch (Exception exc) {
            Logger.TDLogE(this, "error parsing input values: " + exc.getMessage());
            return null;
        }

        return secondsDiff;
    }
}
