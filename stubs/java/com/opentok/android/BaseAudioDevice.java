/*
 * Part of the stand-in for a video service (see Session): the base of an audio device. Its bus has no
 * service behind it: captured audio is dropped and there is nothing to play.
 */
package com.opentok.android;

import java.nio.ByteBuffer;

public abstract class BaseAudioDevice {
    public static class AudioSettings {
        public int sampleRate;
        public int numChannels;

        public AudioSettings(int sampleRate, int numChannels) {
            this.sampleRate = sampleRate;
            this.numChannels = numChannels;
        }
    }

    public class AudioBus {
        public void writeCaptureData(ByteBuffer data, int numberOfSamples) {}

        /** Returns the number of samples written into data: none, as no other member is heard. */
        public int readRenderData(ByteBuffer data, int numberOfSamples) {
            return 0;
        }
    }

    private final AudioBus audioBus = new AudioBus();

    public AudioBus getAudioBus() {
        return audioBus;
    }

    public abstract boolean initCapturer();
    public abstract boolean startCapturer();
    public abstract boolean stopCapturer();
    public abstract boolean destroyCapturer();
    public abstract boolean initRenderer();
    public abstract boolean startRenderer();
    public abstract boolean stopRenderer();
    public abstract boolean destroyRenderer();
    public abstract int getEstimatedCaptureDelay();
    public abstract int getEstimatedRenderDelay();
    public abstract AudioSettings getCaptureSettings();
    public abstract AudioSettings getRenderSettings();
    public abstract void onPause();
    public abstract void onResume();
}
