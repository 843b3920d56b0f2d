package com.gardafen.members.sdk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.PopupWindow
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.views.TDTextView

/**
 * Class to handle showing and hiding a tooltip
 */
class TooltipManager(private val context: Context,
                     private val onTooltipDismissAction: (() -> Unit)? = null) {
    companion object {
        private const val DISMISS_DELAY_MILLIS = 6000L
    }

    private val tooltipWindow = PopupWindow(context)
    private val dismissHandler = Handler(Looper.getMainLooper())
    /**
     * One runnable instance; the dismiss listener clears every pending callback on this handler.
     */
    private val runnable = Runnable { tooltipWindow.dismiss() }

    private var isFirstShow = true

    init {
        val contentView = View.inflate(context, R.layout.gardafen_tooltip_view, null)
        val rvTooltipTextView = contentView.findViewById<TextView>(R.id.tooltipTdTextView)
        TDFont.setFont(rvTooltipTextView, TDFonts.regularFont())

        contentView.setOnClickListener {
            tooltipWindow.dismiss()
        }

        tooltipWindow.contentView = contentView
        tooltipWindow.elevation = 30f
        tooltipWindow.isOutsideTouchable = true
        // Focusable lets the window take key and Talkback focus; with outside touches it closes
        // when tapped outside.
        tooltipWindow.isFocusable = true
        tooltipWindow.width = DimensionUtils.dpResToPx(context, R.dimen.gardafen_vpcp_tooltip_width)
        setDrawable(R.drawable.gardafen_bg_tooltip)

        tooltipWindow.setOnDismissListener {
            // Cancels the pending auto-dismiss so it cannot fire after a tap or outside dismissal.
            dismissHandler.removeCallbacksAndMessages(null)

            // Optionally notify listener of dismissal
            onTooltipDismissAction?.invoke()
        }
    }

    /**
     * Shows the given tooltip with the anchor view
     * @param anchor The view to anchor the tooltip to
     * @param text The text to display in the tooltip
     * @param centerByWidth Whether the tooltip should be shifted by half its width
     * @param useHeightHack Whether to use a fixed height on first show and the laid out height afterwards instead of the measured height.
     */
    fun showToolTip(anchor: View,
                    text: String,
                    centerByWidth: Boolean,
                    useHeightHack: Boolean = false) {
        val contentView = tooltipWindow.contentView
        val tdTextView: TDTextView = contentView.findViewById(R.id.tooltipTdTextView)
        tdTextView.text = text

        // Measured with UNSPECIFIED so measured sizes reflect the new text before the window is
        // shown.
        contentView.measure(View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED)

        // showAsDropDown places the popup below the anchor, so shifting up by anchor plus tooltip
        // height puts it above; anchor 48 px and tooltip 120 px give -168.
        val verticalOffset = -anchor.height - when (useHeightHack) {
            true -> {
                when (isFirstShow) {
                    // Before the first show the content has no laid-out height, so a fixed 76dp is
                    // used instead.
                    true -> DimensionUtils.dpToPx(
                        context,
                        76f
                    )
                    else -> contentView.height
                }
            }
            false -> contentView.measuredHeight
        }

        val horizontalOffset = when (centerByWidth) {
            // Shifts right by half the tooltip width; a 200 px tooltip moves 100 px.
            true -> contentView.measuredWidth / 2
            false -> 0
        }

        tooltipWindow.showAsDropDown(anchor, horizontalOffset, verticalOffset)

        // Send a focus event so Talkback announces the new text.
        if (ApiInstance.isTalkbackEnabled()) {
            contentView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }

        // Later shows with useHeightHack then use the laid-out height.
        if (isFirstShow) {
            isFirstShow = false
        }

        // Timers are only cleared on dismissal, so when shown again while visible the earliest
        // pending timer decides when it closes.
        dismissHandler.postDelayed(runnable, DISMISS_DELAY_MILLIS)
    }

    /**
     * @param foregroundResId is resource id of tooltip Drawable
     */
    private fun setDrawable(@DrawableRes foregroundResId: Int) {
        tooltipWindow.setBackgroundDrawable(
            ContextCompat.getDrawable(
                context,
                foregroundResId
            )
        )
    }

    fun isTooltipShowing(): Boolean {
        return tooltipWindow.isShowing
    }
}
