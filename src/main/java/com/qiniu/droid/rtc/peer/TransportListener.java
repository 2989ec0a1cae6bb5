/*
 * Callbacks a transport makes to its owner: when it is ready, as local tracks change state, as
 * remote track lists change, when a WebRTC track becomes ready for a track id, when statistics
 * arrive, and on errors. Local track callbacks carry MediaTrack lists and remote ones carry
 * RemoteTrackInfo lists.
 */
package com.qiniu.droid.rtc.peer;

import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.engine.OperationResult;
import com.qiniu.droid.rtc.room.MediaTrack;
import com.qiniu.droid.rtc.room.RemoteTrackInfo;

import java.util.List;

import org.webrtc.MediaStreamTrack;

public interface TransportListener {
    void onTransportReady(String id);

    void onLocalTracksAdded(List<MediaTrack> tracks);

    void onTrackFailed(List<MediaTrack> tracks);

    void onLocalTracksRemoved(List<MediaTrack> tracks);

    void onLocalTracksMuted(List<MediaTrack> tracks);

    void onLocalTracksUnmuted(List<MediaTrack> tracks);

    void onRemoteTracksUnmuted(List<RemoteTrackInfo> tracks);

    void onRemoteTracksUpdated(List<RemoteTrackInfo> tracks);

    void onMediaTrackReady(String trackId, MediaStreamTrack mediaStreamTrack);

    void onNetworkStats(List<QNStatisticsReport> reports);

    void onStatisticsReport(QNStatisticsReport report);

    void onError(OperationResult error);
}
