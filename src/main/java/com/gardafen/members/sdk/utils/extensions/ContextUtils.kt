@file:JvmName("ContextUtils")

package com.gardafen.members.sdk.utils.extensions

import android.content.Context
import androidx.annotation.DimenRes
import com.gardafen.members.sdk.utils.DimensionUtils

/** Retrieves an ID for a drawable resource. */
fun Context.getDrawableIdByName(name: String): Int {
    // Returns 0 when no drawable of that name exists in this package.
    return resources.getIdentifier(name, "drawable", packageName)
}

/**
 * Converts a resource id of a dimension resource in dp to pixels.
 */
fun Context.dpPixel(@DimenRes resId: Int): Int = DimensionUtils.dpResToPx(this, resId)
