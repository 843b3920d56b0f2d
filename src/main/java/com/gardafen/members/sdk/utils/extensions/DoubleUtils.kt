package com.gardafen.members.sdk.utils.extensions

import java.util.Locale

/** The number with the given count of decimals, e.g. 1.25.format(1) is "1.3". */
fun Double.format(digits: Int): String = java.lang.String.format(Locale.US, "%.${digits}f", this)
