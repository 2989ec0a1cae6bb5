/*
 * Supplies audio tracks from a single audio source, which it creates on first use with empty
 * constraints and keeps until release. Each createMediaStreamTrack call returns a new track from
 * the factory, and all of them share that source.
 */
package com.qiniu.droid.rtc.source;

import android.content.Context;

import com.qiniu.droid.rtc.QNSourceType;

import org.webrtc.AudioSource;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;

public class AudioTrackSource extends MediaSourceBase {

    public AudioSource audioSource;

    public AudioTrackSource(Context context, PeerConnectionFactory factory) {
        super("RTCAudioTrackSource", context, factory);
    }

    @Override
    public QNSourceType getSourceType() {
        return QNSourceType.AUDIO;
    }

    @Override
    public MediaStreamTrack createMediaStreamTrack(String trackId) {
        Logging.d(tag, "createMediaStreamTrack()");
        if (audioSource == null) {
            MediaConstraints audioConstraints = new MediaConstraints();
            audioSource = factory.createAudioSource(audioConstraints);
        }

        // Returns null instead of a track if the factory could not create the source; the next
        // call tries to create it again.
        if (audioSource == null) {
            Logging.w(tag, "fail to create audio track. audio source null!!");
            return null;
        }

        return factory.createAudioTrack(trackId, audioSource);
    }

    @Override
    public void release(ReleaseOwner owner) {
        // Disposes the shared source, so a later createMediaStreamTrack builds a fresh one.
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
    }
}
