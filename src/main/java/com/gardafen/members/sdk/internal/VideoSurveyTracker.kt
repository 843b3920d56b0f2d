/*
 * Sums the time during which at least one other user is connected and reports once that total
 * reaches two minutes; countTime moves the time since oldestValidTime into accruedTime and
 * restarts the span.
 */
package com.gardafen.members.sdk.internal

import com.gardafen.members.sdk.utils.Logger
import java.util.concurrent.TimeUnit

class VideoSurveyTracker {

    /**
     * Start of the uncounted span in epoch milliseconds; 0 means no span is open, so countTime
     * adds nothing.
     */
    private var oldestValidTime: Long = 0
    private var accruedTime: Long = 0
    private var otherUsers: Int = 0

    fun userConnected() {
        otherUsers++
        Logger.TDLogD(this, "User connected, current count is $otherUsers")
        if (otherUsers == 1) {
            oldestValidTime = System.currentTimeMillis()
        }
    }

    fun userDisconnected() {
        otherUsers--
        Logger.TDLogD(this, "User disconnected, current count is $otherUsers")
        if (otherUsers == 0) {
            countTime()
            oldestValidTime = 0
        }
    }

    fun surveyCriteriaMet(): Boolean {
        countTime()
        // The conversion truncates: 119999 ms gives 1 minute, so the check fails until a full
        // 120000 ms has accrued.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(accruedTime)
        return minutes >= 2
    }

    private fun countTime() {
        if (oldestValidTime > 0) {
            val now = System.currentTimeMillis()
            accruedTime += now - oldestValidTime
            oldestValidTime = now
            Logger.TDLogD(this, "Time counted, current accrued time (seconds): ${TimeUnit.MILLISECONDS.toSeconds(accruedTime)}")
        }
    }
}
