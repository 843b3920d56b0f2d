/*
 * Converts a size between its Size form and a string: "content", "parent", a percentage such as
 * "50%", or a plain whole number read as dp.
 */
package com.gardafen.members.sdk.ui

import com.gardafen.members.sdk.utils.Misc

class Size(val type: SizeType, val value: Float = 0f ) {

    fun stringValue(): String? {
        return when (type) {
            // DP drops any fraction, so 12.7 becomes "12".
            SizeType.DP -> value.toInt().toString()
            SizeType.PERCENT -> "${value}%"
            SizeType.PARENT -> "parent"
            SizeType.CONTENT -> "content"
        }
    }

    companion object {
        @JvmStatic
        fun fromValue(value: String): Size? = when {
            value == "content" -> Size(type = SizeType.CONTENT)
            value == "parent" -> Size(type = SizeType.PARENT)
            value.endsWith("%") -> {
                val floatValue = Misc.parseFloat(value.replace("%", ""))
                if (floatValue != null ) Size(type = SizeType.PERCENT, value = floatValue) else null
            }
            else -> {
                val intValue = Misc.parseInt(value)
                // A -1 from Misc.parseInt counts as failure, so "-1" also yields null, while "48"
                // gives DP 48.
                if (intValue != -1) Size(type = SizeType.DP, value = intValue.toFloat()) else null
            }
        }
    }
}
