// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String id;

    public MediaStream(String id) { this.id = id; }

    public String getId() { return id; }
}
