/*
 * Implements BaseAudioDevice's capture and render lifecycles, each running init, start, stop and
 * destroy. Each start launches a thread that loops while its volatile flag is set, moving one
 * chunk between the platform object and the audio bus on each pass. Stop clears the flag and stops
 * the platform object; destroy calls stop and then releases the object. Starting the renderer also
 * switches the audio manager to communication mode and picks the output route, following headset
 * plugs, and stopping the renderer undoes both.
 */
package com.gardafen.members.sdk.internal;

import static com.gardafen.members.sdk.internal.AudioDeviceKt.DEFAULT_BLUETOOTH_SCO_START_DELAY;
import static com.gardafen.members.sdk.internal.AudioDeviceKt.DEFAULT_SAMPLES_PER_BUFFER;
import static com.gardafen.members.sdk.internal.AudioDeviceKt.DEFAULT_SAMPLE_RATE;
import static com.gardafen.members.sdk.internal.AudioDeviceKt.HEADSET_PLUG_STATE_KEY;
import static com.gardafen.members.sdk.internal.AudioDeviceKt.NUM_CHANNELS_CAPTURING;
import static com.gardafen.members.sdk.internal.AudioDeviceKt.NUM_CHANNELS_RENDERING;
import static com.gardafen.members.sdk.internal.AudioDeviceKt.SAMPLE_SIZE_IN_BYTES;
import static com.gardafen.members.sdk.internal.AudioDeviceKt.TAG;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.gardafen.members.sdk.utils.Logger;
import com.opentok.android.BaseAudioDevice;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Mono 16-bit audio at 44100 Hz for the video room: the microphone through AudioRecord into the
 * session's audio bus, and the bus through AudioTrack to the speaker, the wired headset or a
 * Bluetooth headset. VideoRoomManager installs it below Android M.
 */
public final class AudioDevice extends BaseAudioDevice {
    /**
     * One chunk is samples per buffer times bytes per sample; both threads move exactly this many
     * bytes on each pass.
     */
    private static final int BUFFER_BYTES = DEFAULT_SAMPLES_PER_BUFFER * SAMPLE_SIZE_IN_BYTES;

    private final Context context;
    private final AudioManager audioManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioSettings captureSettings = new AudioSettings(DEFAULT_SAMPLE_RATE, NUM_CHANNELS_CAPTURING);
    private final AudioSettings renderSettings = new AudioSettings(DEFAULT_SAMPLE_RATE, NUM_CHANNELS_RENDERING);

    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private int captureBufferBytes;
    private int renderBufferBytes;
    /**
     * Volatile because the worker threads read these flags while other threads clear them in the
     * stop methods.
     */
    private volatile boolean capturing;
    private volatile boolean rendering;
    /**
     * Makes stopRenderer unregister the headset receiver only once, because unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered;

    /** The wired headset's plug state: "state" is 1 when plugged in, 0 when not. */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // A missing extra defaults to 0 and is read as unplugged.
            boolean plugged = intent.getIntExtra(HEADSET_PLUG_STATE_KEY, 0) == 1;
            Logger.TDLogI(TAG, "headset plugged: " + plugged);
            // The loudspeaker is used only when neither a wired headset nor a Bluetooth headset is
            // present.
            audioManager.setSpeakerphoneOn(!plugged && !isBluetoothHeadsetConnected());
        }
    };

    public AudioDevice(Context context) {
        // The application context is kept, so registering the headset receiver does not hold on to
        // the caller's activity.
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean initCapturer() {
        // Takes at least two chunks and never less than the platform minimum, so reading one chunk
        // always fits in the recorder's buffer.
        captureBufferBytes = Math.max(BUFFER_BYTES * 2, AudioRecord.getMinBufferSize(DEFAULT_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, DEFAULT_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, captureBufferBytes);
        } catch (Exception e) {
            Logger.TDLogE(TAG, "initCapturer failed: " + e.getMessage());
            return false;
        }
        // A recorder that was built but did not initialize also makes this return false.
        return audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    @Override
    public boolean startCapturer() {
        if (audioRecord == null) return false;
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            Logger.TDLogE(TAG, "startCapturer failed: " + e.getMessage());
            return false;
        }
        capturing = true;
        // The thread keeps its own reference, so nulling the field in destroyCapturer does not
        // change the object the loop reads from.
        final AudioRecord record = audioRecord;
        new Thread(() -> {
            byte[] samples = new byte[BUFFER_BYTES];
            ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_BYTES);
            while (capturing) {
                int read = record.read(samples, 0, BUFFER_BYTES);
                // Zero or negative results are skipped, since negative ones are AudioRecord error
                // codes, and the read is tried again.
                if (read <= 0) continue;
                buffer.clear();
                buffer.put(samples, 0, read);
                // The bus takes a sample count, not bytes: with 2-byte samples, 882 bytes read are
                // passed as 441.
                getAudioBus().writeCaptureData(buffer, read / SAMPLE_SIZE_IN_BYTES);
            }
        }, "td__AudioCapture").start();
        return true;
    }

    @Override
    public boolean stopCapturer() {
        // Clearing the flag first lets the capture thread leave its loop after its current read.
        capturing = false;
        // stop() is called only while recording, so a second stopCapturer call changes nothing.
        if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        }
        return true;
    }

    @Override
    public boolean destroyCapturer() {
        stopCapturer();
        // The recorder is nulled after release, so startCapturer returns false until initCapturer
        // builds a new one.
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        return true;
    }

    @Override
    public boolean initRenderer() {
        // Sized like the capture buffer: two chunks or the platform minimum, whichever is larger.
        renderBufferBytes = Math.max(BUFFER_BYTES * 2, AudioTrack.getMinBufferSize(DEFAULT_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, renderBufferBytes, AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            Logger.TDLogE(TAG, "initRenderer failed: " + e.getMessage());
            return false;
        }
        return audioTrack.getState() == AudioTrack.STATE_INITIALIZED;
    }

    @Override
    public boolean startRenderer() {
        if (audioTrack == null) return false;
        // Communication mode is set first, so the speaker and SCO choices apply to the voice-call
        // stream the track plays on.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // registerReceiver returns the last sticky headset intent, which gives the current plug
        // state without waiting for a change.
        Intent sticky = context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        receiverRegistered = true;
        boolean headsetPlugged = sticky != null && sticky.getIntExtra(HEADSET_PLUG_STATE_KEY, 0) == 1;
        if (isBluetoothHeadsetConnected()) {
            // The headset's voice link needs a moment after the call starts before SCO can open.
            handler.postDelayed(this::startBluetoothSco, DEFAULT_BLUETOOTH_SCO_START_DELAY);
        } else {
            // Without Bluetooth, the speaker is on unless a wired headset is plugged in.
            audioManager.setSpeakerphoneOn(!headsetPlugged);
        }
        try {
            audioTrack.play();
        } catch (IllegalStateException e) {
            Logger.TDLogE(TAG, "startRenderer failed: " + e.getMessage());
            return false;
        }
        // The flag is set only after play() succeeds, so a failed start leaves no render thread,
        // and startBluetoothSco checks this same flag.
        rendering = true;
        final AudioTrack track = audioTrack;
        new Thread(() -> {
            byte[] samples = new byte[BUFFER_BYTES];
            ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_BYTES);
            while (rendering) {
                buffer.clear();
                // readRenderData fills the direct buffer with up to one chunk of samples and
                // returns how many it wrote.
                int count = getAudioBus().readRenderData(buffer, DEFAULT_SAMPLES_PER_BUFFER);
                // Clamped to one chunk so get() never reads past the buffer; with 2-byte samples,
                // 441 samples give 882 bytes.
                int bytes = Math.min(count * SAMPLE_SIZE_IN_BYTES, BUFFER_BYTES);
                // Rewinding moves back to position zero, so the copy starts at the first sample
                // the bus wrote.
                buffer.rewind();
                buffer.get(samples, 0, bytes);
                // Silence fills what the bus did not provide; the blocking write keeps the pace.
                Arrays.fill(samples, bytes, BUFFER_BYTES, (byte) 0);
                track.write(samples, 0, BUFFER_BYTES);
            }
        }, "td__AudioRender").start();
        return true;
    }

    @Override
    public boolean stopRenderer() {
        rendering = false;
        // Drops a pending delayed SCO start, so Bluetooth is not switched on after rendering has
        // stopped.
        handler.removeCallbacksAndMessages(null);
        if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.stop();
        }
        if (receiverRegistered) {
            context.unregisterReceiver(headsetReceiver);
            receiverRegistered = false;
        }
        // SCO is switched off only if it was on; then the speaker and normal mode are restored
        // either way.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        return true;
    }

    @Override
    public boolean destroyRenderer() {
        stopRenderer();
        // The track is nulled after release, so startRenderer returns false until initRenderer
        // builds a new one.
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        return true;
    }

    @Override
    public int getEstimatedCaptureDelay() {
        return bufferMillis(captureBufferBytes);
    }

    @Override
    public int getEstimatedRenderDelay() {
        return bufferMillis(renderBufferBytes);
    }

    @Override
    public AudioSettings getCaptureSettings() {
        return captureSettings;
    }

    @Override
    public AudioSettings getRenderSettings() {
        return renderSettings;
    }

    /** The call goes on in the background, so audio keeps running while the activity is paused. */
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    private static int bufferMillis(int bytes) {
        // Multiplying by 1000 before dividing keeps small buffers from rounding down to 0; with
        // 2-byte samples at 44100 Hz, 8820 bytes give 8820*1000/2/44100 = 100 ms.
        return bytes * 1000 / SAMPLE_SIZE_IN_BYTES / DEFAULT_SAMPLE_RATE;
    }

    private void startBluetoothSco() {
        // The delayed start does nothing if rendering has stopped in the meantime.
        if (!rendering) return;
        // The speaker is turned off first, so audio goes to the headset once SCO is up.
        audioManager.setSpeakerphoneOn(false);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    private boolean isBluetoothHeadsetConnected() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Only a connected headset profile on an enabled adapter counts, and a device with no
            // Bluetooth adapter gives false.
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            // A missing Bluetooth permission raises SecurityException, which is read as no
            // headset.
            return false;
        }
    }
}
