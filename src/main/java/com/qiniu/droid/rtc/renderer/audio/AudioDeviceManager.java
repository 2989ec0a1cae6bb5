/*
 * Sets up the device audio path for a call. The constructor picks 16 kHz or 48 kHz mono 16-bit
 * from the setting and builds a JavaAudioDeviceModule at that rate, whose recorded samples go
 * through pushAudioBuffer. init switches the system to communication mode and applies the default
 * speaker route; release restores normal mode and frees the module. pushAudioBuffer scales each
 * sample in place, clamps it to 16 bits, reports the peak level and passes the buffer on.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.content.Context;
import android.media.AudioManager;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioSourceCallback;
import com.qiniu.droid.rtc.QNAudioVolumeCallback;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.nio.ByteBuffer;

import org.webrtc.Logging;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Owns the audio device module handed to the peer connection factory and the speaker route. Pushed
 * PCM, and what the microphone records, goes to the audio source callback, scaled by the record volume.
 */
public class AudioDeviceManager {
    private static final String TAG = "AudioDeviceManager";

    private final AudioManager audioManager;
    private final QNAudioFormat audioFormat;
    private final AudioDeviceModule audioDeviceModule;
    /**
     * Read by init, so changing it takes effect at the next init; setSpeakerphoneOn changes the
     * route at once.
     */
    private boolean defaultToSpeakerphone;
    private AudioRouteListener routeListener;
    private QNAudioSourceCallback audioSourceCallback;
    private QNAudioVolumeCallback volumeCallback;
    private QNTrackInfo volumeTrack;
    /**
     * Gain applied to every sample: 1.0 leaves audio unchanged, 0.5 halves it.
     */
    private double recordVolume = 1.0;
    private boolean remoteAudioMuted;

    private AudioDeviceManager(Context context, QNRTCSetting setting) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The low rate is 16000 Hz, otherwise 48000 Hz; always 1 channel and 16 bits per sample.
        audioFormat = new QNAudioFormat(setting.isLowAudioSampleRateEnabled() ? 16000 : 48000, 1, 16);
        defaultToSpeakerphone = setting.isDefaultAudioRouteToSpeakerphone();
        // Each recorded chunk's bytes are handed to pushAudioBuffer, so microphone audio gets the
        // same scaling and callbacks as pushed PCM.
        audioDeviceModule = JavaAudioDeviceModule.builder(context).setSampleRate(audioFormat.sampleRate)
                .setSamplesReadyCallback(samples -> pushAudioBuffer(samples.getData())).createAudioDeviceModule();
    }

    /**
     * The constructor is private, so this factory is the only way to build one.
     */
    public static AudioDeviceManager create(Context context, QNRTCSetting setting) {
        return new AudioDeviceManager(context, setting);
    }

    public void init() {
        // Communication mode is set before the speaker route is applied.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setSpeakerphoneOn(defaultToSpeakerphone);
    }

    public void release() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        // The module is final, so a released manager has no way to obtain a new one.
        audioDeviceModule.release();
    }

    public AudioDeviceModule getAudioDeviceModule() {
        return audioDeviceModule;
    }

    public QNAudioFormat getAudioFormat() {
        return audioFormat;
    }

    public void setAudioRouteListener(AudioRouteListener listener) {
        routeListener = listener;
    }

    public void setDefaultAudioRouteToSpeakerphone(boolean speakerphone) {
        defaultToSpeakerphone = speakerphone;
    }

    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
        Logging.d(TAG, "speakerphone " + on);
        if (routeListener != null) {
            // The listener gets the route requested here, not one read back from the system.
            routeListener.onAudioRouteChanged(on ? QNAudioDevice.SPEAKER_PHONE : QNAudioDevice.EARPIECE);
        }
    }

    public void setAudioSourceCallback(QNAudioSourceCallback callback) {
        audioSourceCallback = callback;
    }

    public void setRecordVolume(double volume) {
        // Takes effect from the next buffer; there is no range check, so values above 1 amplify
        // and clip at 16 bits.
        recordVolume = volume;
    }

    public void setAudioVolumeCallback(QNTrackInfo trackInfo, QNAudioVolumeCallback callback) {
        // The track is passed back unchanged with each volume report; it is not checked against
        // the audio being measured.
        volumeTrack = trackInfo;
        volumeCallback = callback;
    }

    public void setRemoteAudioMuted(boolean muted) {
        remoteAudioMuted = muted;
    }

    /**
     * 16-bit PCM in the device format. The volume callback gets the peak level, 0 to 1.
     */
    public void pushAudioBuffer(byte[] pcm) {
        // Little-endian matches Android's 16-bit PCM; wrap shares the array, so the scaling below
        // rewrites the caller's bytes.
        ByteBuffer buffer = ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        // Stepping by 2 treats every channel sample alike; i + 1 < length skips a trailing odd
        // byte.
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // Example: sample 20000 at volume 2.0 gives 40000, clamped to 32767; at 0.5 it gives
            // 10000. The int cast truncates toward zero.
            int sample = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, buffer.getShort(i) * recordVolume));
            buffer.putShort(i, (short) sample);
            // The peak uses the scaled sample; Math.abs of -32768 is 32768, which fits in an int.
            peak = Math.max(peak, Math.abs(sample));
        }
        if (volumeCallback != null) {
            // Dividing by 32768 maps the peak to 0..1: 32767 gives about 0.99997 and -32768 gives
            // exactly 1.0.
            volumeCallback.onVolumeChanged(volumeTrack, peak / 32768.0);
        }
        if (audioSourceCallback != null) {
            // Only absolute getShort and putShort were used, so the buffer's position is still 0
            // and the consumer reads from the start.
            audioSourceCallback.onAudioSourceAvailable(buffer, pcm.length, audioFormat.bitsPerSample,
                    audioFormat.sampleRate, audioFormat.channels);
        }
    }
}
