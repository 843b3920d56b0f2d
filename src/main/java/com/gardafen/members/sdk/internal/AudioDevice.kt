/*
 * Defaults for mono 44100 Hz audio capture and rendering with 2-byte samples, plus a log tag and a
 * headset-plug state key.
 */
package com.gardafen.members.sdk.internal

const val STEREO_CHANNELS = 2
const val NUM_CHANNELS_CAPTURING = 1
const val NUM_CHANNELS_RENDERING = 1
const val DEFAULT_SAMPLE_RATE = 44100
const val DEFAULT_SAMPLES_PER_BUFFER = 440
/**
 * Equals 440 samples × 2 bytes × 2 channels = 1760.
 */
const val DEFAULT_BUFFER_SIZE = 1760
const val DEFAULT_START_RENDERER_AND_CAPTURER_DELAY = 5000
const val DEFAULT_BLUETOOTH_SCO_START_DELAY = 2000
const val SAMPLE_SIZE_IN_BYTES = 2

const val TAG = "AudioDevice"
const val HEADSET_PLUG_STATE_KEY = "state"
