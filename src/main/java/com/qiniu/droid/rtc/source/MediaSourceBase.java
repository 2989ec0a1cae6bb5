/*
 * Common base for media sources. It keeps the log tag, context and peer connection factory that
 * subclasses use, and declares what each source provides: its source type, a track created with a
 * given id, and release.
 */
package com.qiniu.droid.rtc.source;

import android.content.Context;

import com.qiniu.droid.rtc.QNSourceType;

import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;

public abstract class MediaSourceBase {

    public String tag;
    public PeerConnectionFactory factory;
    public Context context;

    public MediaSourceBase(String tag, Context context, PeerConnectionFactory factory) {
        this.tag = tag;
        this.context = context;
        this.factory = factory;
    }

    public enum ReleaseOwner {ENGINE, PRODUCER}

    public abstract QNSourceType getSourceType();

    public abstract MediaStreamTrack createMediaStreamTrack(String trackId);

    public abstract void release(ReleaseOwner owner);
}
