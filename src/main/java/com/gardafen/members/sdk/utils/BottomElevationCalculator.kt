/*
 * Stores the height of each shown view by id and, on every show or hide, tells the callback to
 * move by the tallest stored height, negated.
 */
package com.gardafen.members.sdk.utils

import android.util.SparseArray

import androidx.core.util.valueIterator

class BottomElevationCalculator(
    private val elevationCallback: ElevationCallback
) : ConnectedViewCallback {

    interface ElevationCallback {

        fun moveView(height: Float, duration: Long? = null)
    }

    private val elevations = SparseArray<Float>()

    override fun onShowView(id: Int, viewHeight: Float, duration: Long?) {
        elevations.put(id, viewHeight)
        // Maximum over all stored heights, or 0 when none are left; e.g. heights 40 and 60 give
        // moveView(-60), and hiding the 60 one then gives -40.
        val newBottomMargin = elevations.valueIterator()
            .asSequence()
            .maxByOrNull { it } ?: 0f

        elevationCallback.moveView(newBottomMargin.times(-1), duration)
    }

    override fun onHideView(id: Int, duration: Long?) {
        elevations.remove(id)

        val newBottomMargin = elevations.valueIterator()
            .asSequence()
            .maxByOrNull { it } ?: 0f
        elevationCallback.moveView(newBottomMargin.times(-1), duration)
    }

}
