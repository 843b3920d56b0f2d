/*
 * Converts dp to pixels: a number is scaled by display density and rounded (2.5 dp at density 3
 * gives 8); resources are read as pixel offsets.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import androidx.annotation.DimenRes
import kotlin.math.roundToInt

object DimensionUtils {
    fun dpToPx(context: Context, value: Number) = (context.resources.displayMetrics.density * value.toFloat()).roundToInt()

    fun dpResToPx(context: Context, @DimenRes dimensionResId: Int) = context.resources.getDimensionPixelOffset(dimensionResId)
}
