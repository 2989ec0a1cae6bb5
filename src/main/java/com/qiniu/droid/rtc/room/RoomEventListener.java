/*
 * Callback interface through which room logic reports connection state, remote users joining,
 * reconnecting and leaving, remote and local track changes, incoming media, statistics, custom
 * messages and errors. Remote-user callbacks pass the RemotePlayer object itself, while track
 * callbacks pass only the player id and a list of QNTrackInfo.
 */
package com.qiniu.droid.rtc.room;

import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.engine.LeaveReason;
import com.qiniu.droid.rtc.engine.OperationResult;

import java.util.List;

import org.webrtc.MediaStreamTrack;

public interface RoomEventListener {
    void onRoomConnecting();

    void onRoomConnected();

    void onRoomClosed(LeaveReason reason);

    void onRemoteUserJoined(RemotePlayer remotePlayer);

    void onRemoteUserReconnecting(RemotePlayer remotePlayer);

    void onRemoteUserReconnected(RemotePlayer remotePlayer);

    void onRemoteUserLeft(RemotePlayer remotePlayer);

    void onRemotePublished(String playerId, List<QNTrackInfo> trackInfos);

    void onRemoteUnpublished(String playerId, List<QNTrackInfo> trackInfos);

    void onRemoteUserMuted(String playerId, List<QNTrackInfo> trackInfos);

    void onSubscribed(String playerId, List<QNTrackInfo> trackInfos);

    void onSubscribedProfileChanged(String playerId, List<QNTrackInfo> trackInfos);

    void onLocalPublished(List<QNTrackInfo> trackInfos);

    void onLocalPublishFailed(List<QNTrackInfo> trackInfos);

    void onLocalUnpublished(List<QNTrackInfo> trackInfos);

    void onLocalTracksMuted(List<QNTrackInfo> trackInfos);

    /**
     * Delivers the raw WebRTC media with its owner's id, apart from the QNTrackInfo-based track
     * notices.
     */
    void onRemoteTrackAdded(String playerId, MediaStreamTrack mediaStreamTrack);

    void onTransportReady(String id);

    void onStatisticsUpdated(QNStatisticsReport statisticsReport);

    /**
     * Carries a list of reports per update, unlike onStatisticsUpdated, which carries a single
     * report.
     */
    void onRemoteStatisticsUpdated(List<QNStatisticsReport> statisticsReports);

    void onMessageReceived(List<QNCustomMessage> messageList);

    void onCreateForwardJobSuccess(String jobId);

    void onKickedOut(String userId);

    void onError(OperationResult result);
}
