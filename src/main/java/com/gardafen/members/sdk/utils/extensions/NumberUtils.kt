/*
 * Converts a number to pixels using the system display's density or scaled font density.
 */
package com.gardafen.members.sdk.utils.extensions

import android.content.res.Resources

val Number.dp: Float
    get() = toFloat() * Resources.getSystem().displayMetrics.density

val Number.sp: Float
    get() = this.toFloat() * Resources.getSystem().displayMetrics.scaledDensity
