/*
 * Callback contract that delivers a SeekBar together with its new progress value.
 */
package com.gardafen.members.sdk.views

import android.widget.SeekBar

interface OnSeekBarProgressChangeListener {
    fun onProgressChanged(seekBar: SeekBar, progress: Int)
}
