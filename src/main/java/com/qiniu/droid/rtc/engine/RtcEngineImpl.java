/*
 * Acts as the engine front end for a WebRTC-based real-time room: the constructor wires an audio
 * device manager, a peer connection factory, a signaling client, a room, a track source provider
 * and the camera track, in that order. Public calls check the room state, resolve the caller's
 * track objects to the room's own instances, and hand them to the room or to publish and subscribe
 * transports that are created on first use. Inner handler classes receive signaling, room,
 * audio-route and source events, update the shared roomState, and repost each notification to the
 * event listener on the main looper. A room can be joined only from IDLE, publishing and
 * subscribing need CONNECTED or RECONNECTED, and destroy releases every resource, including the
 * EGL context.
 */
package com.qiniu.droid.rtc.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioMixingManager;
import com.qiniu.droid.rtc.QNAudioSourceCallback;
import com.qiniu.droid.rtc.QNAudioVolumeCallback;
import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCaptureVideoCallback;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNLocalAudioPacketCallback;
import com.qiniu.droid.rtc.QNRTCEngine;
import com.qiniu.droid.rtc.QNRTCEngineEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRTCUser;
import com.qiniu.droid.rtc.QNRemoteAudioCallback;
import com.qiniu.droid.rtc.QNRemoteAudioPacketCallback;
import com.qiniu.droid.rtc.QNRoomState;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.QNTrackInfoBuilder;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.util.PeerConnectionFactoryHelper;
import com.qiniu.droid.rtc.util.RtcConfigManager;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.event.QosManager;
import com.qiniu.droid.rtc.signal.SignalClientImpl;
import com.qiniu.droid.rtc.signal.SignalEventListener;
import com.qiniu.droid.rtc.signal.SignalListener;
import com.qiniu.droid.rtc.signal.SignalType;
import com.qiniu.droid.rtc.peer.PubTransport;
import com.qiniu.droid.rtc.peer.SubTransport;
import com.qiniu.droid.rtc.source.CameraVideoTrack;
import com.qiniu.droid.rtc.source.ExternalVideoSource;
import com.qiniu.droid.rtc.source.MediaSourceBase;
import com.qiniu.droid.rtc.room.MediaTrack;
import com.qiniu.droid.rtc.room.RTCTrackInfoBuilder;
import com.qiniu.droid.rtc.room.RemotePlayer;
import com.qiniu.droid.rtc.room.RemoteTrackInfo;
import com.qiniu.droid.rtc.room.RoomEventListener;
import com.qiniu.droid.rtc.room.RtcRoom;
import com.qiniu.droid.rtc.room.TrackInfo;
import com.qiniu.droid.rtc.renderer.audio.AudioDeviceManager;
import com.qiniu.droid.rtc.renderer.audio.AudioFormatConverter;
import com.qiniu.droid.rtc.renderer.audio.AudioMixingManagerImpl;
import com.qiniu.droid.rtc.renderer.audio.AudioRouteListener;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.model.QNForwardJob;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeTrackOption;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;

/**
 * Every collaborator is a public field, so the inner handler classes and the track builder created
 * in createTrackInfoBuilder all work on this same state. Events can arrive on other threads and
 * are then moved to the main looper.
 */
public class RtcEngineImpl extends QNRTCEngine {
    private static final String TAG = "QNRTCEngine";

    /**
     * Receives every camera frame, because the constructor installs it as the camera track's frame
     * callback; beauty and watermark settings are applied to it.
     */
    public final VideoProcessor videoProcessor;
    /**
     * Bound to the main looper, so each listener notification posted through it runs on the main
     * thread, whatever thread raised the event.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One EGL context is created per engine. The factory, the source provider and every render
     * view are given its context, and destroy releases it last, after those users are gone.
     */
    public final EglBase eglBase = EglBase.create();
    public Context appContext;

    public QNRTCSetting rtcSetting;
    public PeerConnectionFactory peerConnectionFactory;
    public SignalClientImpl signalingClient;
    public PubTransport pubConnection;
    public SubTransport subConnection;
    public QNRTCEngineEventListener eventListener;
    /**
     * Volatile because it can be set from any thread and is read inside notifyRemotePublished on
     * the main thread. The constructor starts it at true.
     */
    public volatile boolean autoSubscribe;
    /**
     * Starts at IDLE and changes only through updateRoomState, which drops repeats of the current
     * state.
     */
    public QNRoomState roomState = QNRoomState.IDLE;
    public TrackSourceProvider sourceProvider;
    public RtcRoom room;
    public AudioFormatConverter audioFormatConverter;
    public String roomName;
    public String roomToken;

    public CameraVideoTrack cameraTrack;

    public AudioDeviceManager audioManager;

    public QNAudioMixingManager audioMixingManager;

    public Set<QNSurfaceView> surfaceViews = new HashSet<>();
    public Set<QNTextureView> textureViews = new HashSet<>();

    /**
     * 相机预览窗口
     */
    public QNSurfaceView capturePreview;

    /**
     * Keyed by MediaTrack.getKey(). Only master tracks made by createMasterTrack are put here.
     * Entries leave when the room reports them unpublished or failed, onRoomClosed removes each
     * listed track from the room, and destroy clears the map.
     */
    public Map<String, MediaTrack> trackInfoMap = new HashMap<>();

    /**
     * Set by leaveRoom and consumed by SignalingEventHandler.onClosed, so onRoomLeft fires only
     * for a close the app asked for, and fires once.
     */
    public boolean leaving;

    /**
     * The order is required: the audio manager must exist before the factory, which takes its
     * audio device module; the factory and the signaling client must exist before the room; the
     * provider must exist before the camera track is read from it.
     */
    public RtcEngineImpl(Context applicationContext, QNRTCSetting setting, QNRTCEngineEventListener listener) {
        appContext = applicationContext.getApplicationContext();
        videoProcessor = new VideoProcessor(appContext);
        videoProcessor.setBeautySetting(null);

        // A null setting is replaced by defaults, so rtcSetting is never null after this line.
        rtcSetting = setting != null ? setting : new QNRTCSetting();
        setEventListener(listener);
        autoSubscribe = true;
        RtcConfigManager settingManager = RtcConfigManager.getInstance();
        settingManager.init(appContext);
        // When the config manager enables soft AEC, AEC3 is switched on in the setting object
        // itself, which is the caller's object when one was passed. This runs before the QoS
        // report below, so the reported settings include it.
        if (settingManager.isSoftAecEnabled()) {
            rtcSetting.setAEC3Enabled(true);
        }

        QosManager.getInstance().init(appContext);
        QosManager.getInstance().reportDefaultSetting(rtcSetting.toJsonObjectForSetting());
        settingManager.fetchIfExpired();

        initAudio(appContext);

        // Needs audioManager from initAudio above; the same EGL context is shared with the source
        // provider.
        peerConnectionFactory = PeerConnectionFactoryHelper.createFactory(appContext,
                audioManager.getAudioDeviceModule(), getEglContext(), rtcSetting);

        signalingClient = new SignalClientImpl(new SignalingEventHandler());
        room = new RtcRoom(appContext, rtcSetting, new RoomEventHandler(), peerConnectionFactory,
                signalingClient);

        sourceProvider = new TrackSourceProvider(appContext, getEglContext(), peerConnectionFactory, rtcSetting,
                new ErrorHandler());
        // The cast relies on the provider returning a CameraVideoTrack for VIDEO_CAMERA; any other
        // type throws ClassCastException here.
        cameraTrack = (CameraVideoTrack) sourceProvider.getSource(QNSourceType.VIDEO_CAMERA);
        cameraTrack.setFrameCallback(videoProcessor);

        audioFormatConverter = new AudioFormatConverter();
    }

    /**
     * Pushes the bytes with no format check; they must already be in the audio manager's format.
     */
    @Deprecated
    @Override
    public void pushAudioBuffer(byte[] audioBuffer) {
        audioManager.pushAudioBuffer(audioBuffer);
    }

    @Override
    public void pushAudioBuffer(byte[] audioBuffer, QNAudioFormat audioFormat) {
        if (audioManager.getAudioFormat().equals(audioFormat)) {
            audioManager.pushAudioBuffer(audioBuffer);
        } else if (audioFormatConverter != null) {
            byte[] convertedBuffer = audioFormatConverter.convert(audioBuffer, audioFormat,
                    audioManager.getAudioFormat());
            if (convertedBuffer != null) {
                audioManager.pushAudioBuffer(convertedBuffer);
            }
        }
    }

    @Override
    public void setAudioSourceCallback(QNAudioSourceCallback audioSourceCallback) {
        audioManager.setAudioSourceCallback(audioSourceCallback);
    }

    /**
     * Accepts 0 to 10 inclusive: 0 and 10 pass, while -0.1 or 10.5 are only logged with a warning
     * and ignored.
     */
    @Override
    public void setLocalAudioRecordVolume(double volume) {
        if (volume < 0 || volume > 10) {
            Logging.w(TAG, "Not support parameter");
            return;
        }

        if (audioManager != null) {
            audioManager.setRecordVolume(volume);
        }
    }

    @Override
    public void setAudioVolumeCallback(QNTrackInfo trackInfo, QNAudioVolumeCallback callback) {
        if (trackInfo == null || !trackInfo.isAudio()) {
            Logging.e(TAG, "trackInfo null or is not audio track when invoke setAudioVolumeCallback");
            return;
        }
        if (trackInfo instanceof MediaTrack) {
            audioManager.setAudioVolumeCallback(trackInfo, callback);
        } else if (trackInfo instanceof RemoteTrackInfo) {
            RemoteTrackInfo remoteTrackInfo = room.getRemoteTrack(trackInfo.getTrackId());
            if (remoteTrackInfo == null) {
                return;
            }
            remoteTrackInfo.setAudioVolumeCallback(callback);
        }
    }

    /**
     * The callback goes on the local track the room holds for this key, not on the object passed
     * in; a destroyed track is skipped. Only MediaTrack is handled.
     */
    @Override
    public void setLocalAudioPacketCallback(QNTrackInfo trackInfo, QNLocalAudioPacketCallback callback) {
        if (trackInfo == null || !trackInfo.isAudio()) {
            Logging.e(TAG, "trackInfo null or is not audio track when invoke setLocalAudioPacketCallback");
            return;
        }
        if (trackInfo instanceof MediaTrack) {
            MediaTrack localTrack = room.getLocalTrackByKey(((MediaTrack) trackInfo).getKey());
            if (localTrack == null) {
                return;
            }
            localTrack.setAudioPacketCallback(callback);
        }
    }

    @Override
    public void setRemoteAudioPacketCallback(QNTrackInfo trackInfo, QNRemoteAudioPacketCallback callback) {
        if (trackInfo == null || !trackInfo.isAudio()) {
            Logging.e(TAG, "trackInfo null or is not audio track when invoke QNRemoteAudioPacketCallback");
            return;
        }

        if (trackInfo instanceof RemoteTrackInfo) {
            RemoteTrackInfo remoteTrackInfo = room.getRemoteTrack(trackInfo.getTrackId());
            if (remoteTrackInfo == null) {
                return;
            }
            remoteTrackInfo.setAudioPacketCallback(callback);
        }
    }

    @Override
    public void setDefaultAudioRouteToSpeakerphone(boolean defaultToSpeaker) {
        rtcSetting.setDefaultAudioRouteToSpeakerphone(defaultToSpeaker);
        audioManager.setDefaultAudioRouteToSpeakerphone(defaultToSpeaker);
    }

    @Override
    public void setSpeakerphoneOn(boolean on) {
        // Passes the request straight to the audio manager, with no check on the current route.
        audioManager.setSpeakerphoneOn(on);
    }

    @Override
    public void startAudioProcessingDump(String filePath) {
        try {
            ParcelFileDescriptor aecdumpFileDescriptor = ParcelFileDescriptor.open(
                    new File(filePath), ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            peerConnectionFactory.startAecDump(aecdumpFileDescriptor.detachFd(), -1);
        } catch (IOException e) {
            Logging.e(TAG, "Can not open aecdump file", e);
        }
    }

    @Override
    public void stopAudioProcessingDump() {
        peerConnectionFactory.stopAecDump();
    }

    @Override
    public void enableStatistics(int intervalMs) {
        if (subConnection != null) {
            subConnection.enableStats(intervalMs);
        }
        if (pubConnection != null) {
            pubConnection.enableStats(intervalMs);
        }
        QosManager.getInstance().reportStatistics(intervalMs);
    }

    @Override
    public void enableStatistics() {
        if (subConnection != null) {
            subConnection.enableDefaultStats();
        }
        if (pubConnection != null) {
            pubConnection.enableDefaultStats();
        }
    }

    @Override
    public void disableStatistics() {
        if (subConnection != null) {
            subConnection.disableStats();
        }
        if (pubConnection != null) {
            pubConnection.disableStats();
        }
    }

    /**
     * The camera calls from here through setZoom pass straight to the camera track obtained in the
     * constructor.
     */
    @Override
    public void setExposureCompensation(int exposure) {
        cameraTrack.setExposureCompensation(exposure);
    }

    @Override
    public int getMinExposureCompensation() {
        return cameraTrack.getMinExposureCompensation();
    }

    @Override
    public int getMaxExposureCompensation() {
        return cameraTrack.getMaxExposureCompensation();
    }

    @Override
    public boolean turnLightOn() {
        return cameraTrack.turnLightOn();
    }

    @Override
    public boolean turnLightOff() {
        return cameraTrack.turnLightOff();
    }

    @Override
    public List<Float> getZooms() {
        return cameraTrack.getZooms();
    }

    @Override
    public void setZoom(float zoom) {
        cameraTrack.setZoom(zoom);
    }

    @Override
    public void publishAudio() {
        Logging.d(TAG, "publishAudio()");
        if (!isConnected()) {
            reportError(new OperationResult(
                    20500,
                    "Please invoke joinRoom() first ! Can't publish audio when roomState is not connected"));
            return;
        }
        if (room.findLocalTrack(QNTrackKind.AUDIO, true) != null) {
            Logging.e(TAG, "already publish master audio track");
            return;
        }
        QNTrackInfo masterTrack = createMasterTrack(QNSourceType.AUDIO);
        publishTracks(Collections.singletonList(masterTrack));
    }

    @Override
    public void publishVideo() {
        Logging.d(TAG, "publishVideo()");
        if (!isConnected()) {
            reportError(new OperationResult(
                    20500,
                    "Please invoke joinRoom() first ! Can't publish video when roomState is not connected"));
            return;
        }
        if (room.findLocalTrack(QNTrackKind.VIDEO, true) != null) {
            Logging.e(TAG, "already publish master video track");
            return;
        }
        QNTrackInfo masterTrack = createMasterTrack(QNSourceType.VIDEO_CAMERA);
        publishTracks(Collections.singletonList(masterTrack));
    }

    @Override
    public void pushVideoBuffer(String trackId, QNVideoFrame videoFrame) {
        if (room == null) {
            return;
        }
        if (videoFrame == null) {
            return;
        }
        MediaTrack mediaTrack = room.getLocalTrackByTrackId(trackId);
        if (mediaTrack == null) {
            return;
        }
        MediaSourceBase trackSource = mediaTrack.getSource();
        if (trackSource instanceof ExternalVideoSource) {
            ((ExternalVideoSource) trackSource).inputVideoFrame(videoFrame.buffer, videoFrame.width, videoFrame.height,
                    videoFrame.rotation, videoFrame.timestampNs);
        }
    }

    @Override
    public void pushCameraTrackWithImage(QNImage image) {
        if (image != null) {
            stopCapture();
        } else {
            startCapture();
        }
        cameraTrack.setImage(image);
    }

    @Override
    public void publish() {
        Logging.d(TAG, "publish()");
        if (!isConnected()) {
            reportError(new OperationResult(
                    20500,
                    "Please invoke joinRoom() first ! Can't publish when roomState is not connected"));
            return;
        }
        List<QNTrackInfo> masterTrackList = new ArrayList<>();

        QNTrackInfo audioTrack = room.findLocalTrack(QNTrackKind.AUDIO, true);
        if (audioTrack != null) {
            Logging.e(TAG, "already publish master audio track");
        } else {
            masterTrackList.add(createMasterTrack(QNSourceType.AUDIO));
        }
        QNTrackInfo videoTrack = room.findLocalTrack(QNTrackKind.VIDEO, true);
        if (videoTrack != null) {
            Logging.e(TAG, "already publish master video track");
        } else {
            masterTrackList.add(createMasterTrack(QNSourceType.VIDEO_CAMERA));
        }
        if (!masterTrackList.isEmpty()) {
            publishTracks(masterTrackList);
        }
    }

    @Override
    public void publishTracks(List<QNTrackInfo> trackInfoList) {
        Logging.d(TAG, "publishTracks()");
        if (!isConnected()) {
            Logging.e(TAG, "Please invoke joinRoom() first ! Can't publish tracks when roomState is not connected");
            return;
        }

        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logging.w(TAG, "publishTracks(), trackInfoList null or empty!");
            return;
        }

        List<MediaTrack> mediaTrackInfoList = new ArrayList<>();
        for (QNTrackInfo info : trackInfoList) {
            if (!(info instanceof MediaTrack)) {
                continue;
            }
            mediaTrackInfoList.add((MediaTrack) info);
        }

        PubTransport transport = getOrCreatePubConnection();
        if (transport == null) {
            Logging.e(TAG, "publishTracks(), fail to create pub-pc!");
            return;
        }
        // Called even when filtering left the list empty.
        transport.addProducers(mediaTrackInfoList);
    }

    @Override
    public void unPublishVideo() {
        Logging.d(TAG, "unPublishVideo()");
        List<QNTrackInfo> trackInfoList = Collections
                .<QNTrackInfo>singletonList(room.findLocalTrack(QNTrackKind.VIDEO, true));
        unPublishTracks(trackInfoList);
    }

    @Override
    public void unPublishAudio() {
        Logging.d(TAG, "unPublishAudio()");
        List<QNTrackInfo> trackInfoList = Collections
                .<QNTrackInfo>singletonList(room.findLocalTrack(QNTrackKind.AUDIO, true));
        unPublishTracks(trackInfoList);
    }

    @Override
    public void unPublish() {
        Logging.d(TAG, "unPublish()");
        List<QNTrackInfo> tracks = Arrays
                .asList(room.findLocalTrack(QNTrackKind.AUDIO, true),
                        room.findLocalTrack(QNTrackKind.VIDEO, true));
        unPublishTracks(tracks);
    }

    @Override
    public void unPublishTracks(List<QNTrackInfo> trackInfoList) {
        Logging.d(TAG, "unPublishTracks()");
        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logging.w(TAG, "unPublishTracks(), trackInfoList null or empty!");
            return;
        }
        List<MediaTrack> mediaTrackInfoList = new ArrayList<>();
        for (QNTrackInfo info : trackInfoList) {
            if (info == null) {
                continue;
            }
            if (TextUtils.isEmpty(info.getTrackId())) {
                Logging.w(TAG, "unPublishTracks(), skip item, it's trackId null or empty!");
                continue;
            }
            MediaTrack mediaTrack = room.getLocalTrackByTrackId(info.getTrackId());
            if (mediaTrack != null) {
                mediaTrackInfoList.add(mediaTrack);
            } else {
                Logging.w(TAG, "unPublishTracks(), can't find related track, id : " + info.getTrackId());
            }
        }

        PubTransport transport = pubConnection;
        if (transport == null) {
            Logging.e(TAG, "unPublishTracks(), fail to get pub-pc!");
            return;
        }

        transport.removeProducers(mediaTrackInfoList);
    }

    @Override
    public void subscribeTracks(List<QNTrackInfo> trackInfoList) {
        Logging.d(TAG, "subscribeTracks()");
        if (!isConnected()) {
            Logging.e(TAG, "Please invoke joinRoom() first ! Can't subscribe when roomState is not connected");
            return;
        }
        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logging.w(TAG, "subscribeTracks, trackInfoList null or empty!");
            return;
        }

        List<RemoteTrackInfo> remoteTrackInfoList = new ArrayList<>();
        for (QNTrackInfo info : trackInfoList) {
            RemoteTrackInfo remoteTrack = null;
            if (info instanceof RemoteTrackInfo) {
                remoteTrack = (RemoteTrackInfo) info;
            } else {
                String userId = info.getUserId();
                String trackId = info.getTrackId();
                RemotePlayer remotePlayer = room.getRemotePlayer(userId);
                if (remotePlayer != null) {
                    remoteTrack = remotePlayer.getTrack(trackId);
                }
            }
            if (remoteTrack != null) {
                remoteTrackInfoList.add(remoteTrack);
            } else {
                Logging.w(TAG, "subscribeTracks, can't find track, id : " + info.getTrackId());
            }
        }

        SubTransport transport = getOrCreateSubConnection();
        if (transport == null) {
            Logging.e(TAG, "subscribeTracks(), fail to create sub-pc!");
            return;
        }
        // Called with whatever resolved, which may be an empty list.
        transport.addConsumers(remoteTrackInfoList);

    }

    @Override
    public void unSubscribeTracks(List<QNTrackInfo> trackInfoList) {
        Logging.d(TAG, "unSubscribeTracks()");
        if (!isConnected()) {
            Logging.e(TAG, "Please invoke joinRoom() first ! Can't unSubscribe when roomState is not connected");
            return;
        }
        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logging.w(TAG, "unSubscribeTracks, trackInfoList null or empty!");
            return;
        }

        List<RemoteTrackInfo> remoteTrackInfoList = new ArrayList<>();
        for (QNTrackInfo info : trackInfoList) {
            RemoteTrackInfo remoteTrack = null;
            if (info instanceof RemoteTrackInfo) {
                remoteTrack = (RemoteTrackInfo) info;
            } else {
                String userId = info.getUserId();
                String trackId = info.getTrackId();
                RemotePlayer remotePlayer = room.getRemotePlayer(userId);
                if (remotePlayer != null) {
                    remoteTrack = remotePlayer.getTrack(trackId);
                }
            }
            if (remoteTrack != null) {
                remoteTrackInfoList.add(remoteTrack);
            } else {
                Logging.w(TAG, "unSubscribeTracks, can't find track, id : " + info.getTrackId());
            }
        }

        SubTransport transport = subConnection;
        if (transport == null) {
            Logging.e(TAG, "unSubscribeTracks(), fail to get sub-pc!");
            return;
        }
        transport.removeConsumers(remoteTrackInfoList);
    }

    @Override
    public void updateSubscribeTracks(List<QNTrackInfo> trackInfoList) {
        Logging.d(TAG, "updateSubscribeTracks()");
        if (!isConnected()) {
            Logging.e(TAG, "updateSubscribeTracks, Please invoke joinRoom() first !");
            return;
        }

        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logging.w(TAG, "updateSubscribeTracks, trackInfoList null or empty!");
            return;
        }

        List<RemoteTrackInfo> remoteTrackInfoList = new ArrayList<>();
        for (QNTrackInfo info : trackInfoList) {
            if (info == null) {
                continue;
            }
            RemoteTrackInfo remoteTrack = null;
            if (info instanceof RemoteTrackInfo) {
                remoteTrack = (RemoteTrackInfo) info;
            } else {
                String userId = info.getUserId();
                String trackId = info.getTrackId();
                RemotePlayer remotePlayer = room.getRemotePlayer(userId);
                if (remotePlayer != null) {
                    remoteTrack = remotePlayer.getTrack(trackId);
                }
            }
            if (remoteTrack != null) {
                remoteTrackInfoList.add(remoteTrack);
            } else {
                Logging.w(TAG, "updateSubscribeTracks, can't find track, id : " + info.getTrackId());
            }
        }

        SubTransport transport = subConnection;
        if (transport == null) {
            Logging.e(TAG, "updateSubscribeTracks(), fail to get sub-pc!");
            return;
        }
        transport.updateSubscribeTracks(remoteTrackInfoList);
    }

    @Override
    public void muteLocalAudio(boolean mute) {
        Logging.d(TAG, "muteLocalAudio() " + mute);
        QNTrackInfo trackInfo = room.findLocalTrack(QNTrackKind.AUDIO, true);
        if (trackInfo == null) {
            Logging.w(TAG, "mute local audio error, can't find master audio track!!");
            return;
        }
        trackInfo.setMuted(mute);
        muteTracks(Collections.singletonList(trackInfo));
    }

    @Override
    public void muteLocalVideo(boolean mute) {
        // Same as muteLocalAudio, for the video master track.
        Logging.d(TAG, "muteLocalVideo() " + mute);
        QNTrackInfo trackInfo = room.findLocalTrack(QNTrackKind.VIDEO, true);
        if (trackInfo == null) {
            Logging.w(TAG, "mute local video error, can't find master video track!!");
            return;
        }
        trackInfo.setMuted(mute);
        muteTracks(Collections.singletonList(trackInfo));
    }

    @Override
    public void muteTracks(List<QNTrackInfo> trackInfoList) {
        Logging.d(TAG, "muteTracks()");
        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logging.w(TAG, "unPublishTracks, trackInfoList null or empty!");
            return;
        }

        List<MediaTrack> mediaTrackInfoList = new ArrayList<>();
        for (QNTrackInfo item : trackInfoList) {
            MediaTrack trackInfo = (item instanceof MediaTrack)
                    ? (MediaTrack) item
                    : room.getLocalTrackByTrackId(item.getTrackId());
            if (trackInfo != null) {
                mediaTrackInfoList.add(trackInfo);
            } else {
                Logging.w(TAG, "muteTracks, can't find track, id : " + item.getTrackId());
            }
        }

        PubTransport transport = pubConnection;
        if (transport == null) {
            Logging.e(TAG, "muteTracks(), fail to get pub-pc!");
            return;
        }
        transport.muteProducers(mediaTrackInfoList);
    }

    @Override
    public void setMirror(boolean mirror) {
        cameraTrack.setCapturerMirror(mirror);
    }

    @Override
    public void setPreviewMirror(boolean mirror) {
        if (capturePreview != null) {
            capturePreview.setMirror(mirror);
        }
    }

    @Override
    public void sendMessage(List<String> userIdList, String messageId, String message) {
        if (!isConnected()) {
            Logging.e(TAG, "Can't sendMessage when roomState is not connected.");
            return;
        }
        if (TextUtils.isEmpty(message)) {
            Logging.e(TAG, "Can't send dummy message");
            return;
        }
        room.sendMessage(userIdList, "normal", messageId, message);
    }

    @Override
    public void createForwardJob(QNForwardJob forwardJob) {
        if (forwardJob == null) {
            Logging.w(TAG, "skip createForwardJob, dummy parameters");
            return;
        }
        if (forwardJob.getAudioTrack() == null && forwardJob.getVideoTrack() == null) {
            Logging.w(TAG, "skip createForwardJob, QNForwardJob must contain one track at least");
            return;
        }
        if (!isConnected()) {
            Logging.w(TAG, "skip createForwardJob, connection hasn't established");
            return;
        }
        room.createForwardJob(forwardJob);
    }

    @Override
    public void createMergeJob(QNMergeJob mergeJob) {
        if (mergeJob == null) {
            Logging.w(TAG, "skip createMergeJob, dummy parameters");
            return;
        }
        if (!isConnected()) {
            Logging.w(TAG, "skip createMergeJob, connection hasn't established");
            return;
        }

        signalingClient.sendMessage(
                SignalType.CREATE_MERGE_JOB,
                mergeJob.toJsonObject(),
                new CreateMergeJobCallback());
    }

    @Override
    public void stopForwardJob(String jobId, long delayMS) {
        Logging.d(TAG, "stopForwardJob");
        if (!isConnected()) {
            Logging.w(TAG, "skip stopForwardJob, connection hasn't established");
            return;
        }

        JSONObject object = new JSONObject();
        if (!TextUtils.isEmpty(jobId)) {
            JsonUtils.put(object, "id", jobId);
        }
        JsonUtils.put(object, "delayMillisecond", delayMS);
        signalingClient.sendNotify(SignalType.STOP_FORWARD_JOB, object);
        QosManager.getInstance().reportStopForwardJob(jobId);
    }

    @Override
    public void stopForwardJob(String jobId) {
        stopForwardJob(jobId, 0);
    }

    @Override
    public void setMergeStreamLayouts(List<QNMergeTrackOption> trackOptionList, String jobId) {
        if (trackOptionList == null || trackOptionList.isEmpty()) {
            Logging.w(TAG, "skip setMergeStreamLayouts, dummy parameters");
            return;
        }
        if (!isConnected()) {
            Logging.w(TAG, "skip setMergeStreamLayouts, connection hasn't established");
            return;
        }

        JSONObject object = new JSONObject();
        if (!TextUtils.isEmpty(jobId)) {
            JsonUtils.put(object, "id", jobId);
        }
        JSONArray jsonArray = new JSONArray();
        JSONArray eventTrackList = new JSONArray();
        for (QNMergeTrackOption option : trackOptionList) {
            jsonArray.put(option.toJsonObject());
            JSONObject track = option.toJsonObject();
            JsonUtils.put(track, "track_id", option.getTrackId());
            if (option.getStretchMode() != null) {
                JsonUtils.put(track, "stretch_mode", option.getStretchMode().getMode());
            }
            JsonUtils.put(track, "support_sei", option.isSupportSEI());
            track.remove("trackid");
            track.remove("stretchMode");
            track.remove("supportsei");
            eventTrackList.put(track);
        }
        JsonUtils.put(object, "add", jsonArray);

        signalingClient.sendMessage(SignalType.UPDATE_MERGE_TRACKS,
                object,
                new SetMergeLayoutsCallback());

        QosManager.getInstance().reportUpdateMergeTracks(jobId, eventTrackList, null);
    }

    @Override
    public void stopMergeStream(String jobId, long delayMS) {
        Logging.d(TAG, "stopMergeStream");
        if (!isConnected()) {
            Logging.w(TAG, "skip stopMergeStream, connection hasn't established");
            return;
        }

        JSONObject object = new JSONObject();
        if (!TextUtils.isEmpty(jobId)) {
            JsonUtils.put(object, "id", jobId);
        }
        JsonUtils.put(object, "delayMillisecond", delayMS);
        signalingClient.sendNotify(SignalType.STOP_MERGE_STREAM, object);
        QosManager.getInstance().reportStopMerge(jobId);
    }

    @Override
    public void stopMergeStream(String jobId) {
        stopMergeStream(jobId, 0);
    }

    @Override
    public void removeMergeStreamLayouts(List<QNMergeTrackOption> trackOptionList, String jobId) {
        if (trackOptionList == null || trackOptionList.isEmpty()) {
            Logging.w(TAG, "skip removeMergeStreamLayouts, dummy parameters");
            return;
        }
        if (!isConnected()) {
            Logging.w(TAG, "skip removeMergeStreamLayouts, connection hasn't established");
            return;
        }

        JSONObject object = new JSONObject();
        if (!TextUtils.isEmpty(jobId)) {
            JsonUtils.put(object, "id", jobId);
        }
        JSONArray jsonArray = new JSONArray();
        JSONArray eventTrackList = new JSONArray();
        for (QNMergeTrackOption option : trackOptionList) {
            jsonArray.put(option.toJsonObject());
            JSONObject track = option.toJsonObject();
            JsonUtils.put(track, "track_id", option.getTrackId());

            track.remove("trackid");
            eventTrackList.put(track);
        }

        JsonUtils.put(object, "remove", jsonArray);
        signalingClient.sendMessage(SignalType.UPDATE_MERGE_TRACKS,
                object,
                new SetMergeLayoutsCallback());

        QosManager.getInstance().reportUpdateMergeTracks(jobId, null, eventTrackList);
    }

    @Override
    public void setBeauty(QNBeautySetting qnBeautySetting) {
        videoProcessor.setBeautySetting(qnBeautySetting);
    }

    @Override
    public void setVideoWaterMark(QNVideoWaterMark waterMark) {
        if (videoProcessor == null) {
            return;
        }
        videoProcessor.setWatermark(waterMark);
    }

    @Override
    public void clearVideoWaterMark() {
        if (videoProcessor == null) {
            return;
        }
        videoProcessor.clearWatermark();
    }

    @Override
    public void muteRemoteAudio(boolean mute) {
        audioManager.setRemoteAudioMuted(mute);
    }

    @Override
    public void setRemoteAudioCallback(QNTrackInfo trackInfo, QNRemoteAudioCallback callback) {
        if (trackInfo == null || TextUtils.isEmpty(trackInfo.getTrackId()) || callback == null) {
            return;
        }

        RemoteTrackInfo remoteTrackInfo = room.getRemoteTrack(trackInfo.getTrackId());
        if (remoteTrackInfo == null) {
            return;
        }

        if (!QNTrackKind.AUDIO.equals(remoteTrackInfo.getTrackKind())) {
            return;
        }

        remoteTrackInfo.setAudioCallback(callback);
    }

    @Override
    public void setRemoteAudioVolume(String trackId, double volume) {
        if (trackId == null || TextUtils.isEmpty(trackId)) {
            return;
        }

        RemoteTrackInfo remoteTrackInfo = room.getRemoteTrack(trackId);
        if (remoteTrackInfo == null) {
            return;
        }

        if (!QNTrackKind.AUDIO.equals(remoteTrackInfo.getTrackKind())) {
            return;
        }

        remoteTrackInfo.setVolume(volume);
    }

    @Override
    public void setLocalVideoSEI(List<QNTrackInfo> videoTracks, String sei, int seiPayloadType) {
        if (videoTracks == null) {
            Logging.w(TAG, "Track infos can not be null");
            return;
        }

        List<MediaTrack> trackInfoList = new ArrayList<>();
        for (QNTrackInfo info : videoTracks) {
            if (info.isAudio()) {
                Logging.w(TAG, "Can't send sei message with audio track : " + info.getTrackId());
                continue;
            }
            if (info instanceof MediaTrack) {
                trackInfoList.add((MediaTrack) info);
            }
        }

        if (trackInfoList.isEmpty()) {
            Logging.w(TAG, "No valid tracks for sei sending");
            return;
        }

        PubTransport transport = getOrCreatePubConnection();
        if (transport == null) {
            Logging.e(TAG, "sendSEIMessage(), fail to create pub-pc!");
            return;
        }
        transport.setLocalVideoSei(trackInfoList, sei, seiPayloadType);
    }

    @Override
    public List<QNRTCUser> getUserList() {
        return room.getRoomUsers();
    }

    @Override
    public boolean isFirstUser() {
        return room.hasNoRemotePlayers();
    }

    @Override
    public void setRenderWindow(QNTrackInfo trackInfo, QNSurfaceView surfaceView) {
        Logging.d(TAG, "setRenderWindow()");
        if (trackInfo == null) {
            Logging.w(TAG, "skip setRenderWindow, dummy param");
            return;
        }

        if (!QNTrackKind.VIDEO.equals(trackInfo.getTrackKind())) {
            Logging.w(TAG, "skip setRenderWindow for audio track");
            return;
        }
        if (trackInfo instanceof TrackInfo) {
            if (surfaceView != null) {
                surfaceView.init(getEglContext(), null);
                surfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                surfaceViews.add(surfaceView);
            }

            ((TrackInfo) trackInfo).setRenderWindow(surfaceView);
        } else {
            // it seems it's impossible.
            Logging.w(TAG, "skip setRenderWindow, invalidate trackInfo, " +
                    "it seems impossible, just add log in case.");
        }
    }

    @Override
    public void setRenderTextureWindow(QNTrackInfo trackInfo, QNTextureView textureView) {
        Logging.d(TAG, "setRenderTextureWindow()");
        if (trackInfo == null) {
            Logging.w(TAG, "skip setRenderWindow, dummy param");
            return;
        }

        if (!QNTrackKind.VIDEO.equals(trackInfo.getTrackKind())) {
            Logging.w(TAG, "skip setRenderWindow for audio track");
            return;
        }
        if (trackInfo instanceof TrackInfo) {
            if (textureView != null) {
                textureView.init(getEglContext(), null);
                textureView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                textureViews.add(textureView);
            }

            ((TrackInfo) trackInfo).setRenderWindow(textureView);
        } else {
            // it seems it's impossible.
            Logging.w(TAG, "skip setRenderWindow, invalidate trackInfo, " +
                    "it seems impossible, just add log in case.");
        }
    }

    @Override
    public void setCaptureVideoCallBack(QNCaptureVideoCallback callback) {
        cameraTrack.setCameraVideoCallback(callback);
    }

    @Override
    public void setCapturePreviewWindow(QNSurfaceView glSurfaceView) {
        if (glSurfaceView == null) {
            Logging.w(TAG, "skip setLocalWindow, dummy param");
            return;
        }
        if (glSurfaceView == capturePreview) {
            Logging.w(TAG, "skip setLocalWindow, duplicated");
            return;
        }
        if (capturePreview != null) {
            capturePreview.release();
        }

        capturePreview = glSurfaceView;

        capturePreview.init(getEglContext(), null);
        capturePreview.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        cameraTrack.setRenderView(capturePreview);
    }

    @Override
    public void setPreviewEnabled(boolean enabled) {
        cameraTrack.setPreviewEnabled(enabled);
    }

    @Override
    public QNTrackInfoBuilder createTrackInfoBuilder() {
        return new RTCTrackInfoBuilder(this, rtcSetting, sourceProvider, room);
    }

    @Override
    public void destroyTrack(QNTrackInfo trackInfo) {
        if (trackInfo instanceof MediaTrack) {
            room.removeLocalTrack((MediaTrack) trackInfo);
        } else {
            Logging.w(TAG, "destroyTrack(), dummy param");
        }
    }

    @Override
    public void joinRoom(String roomToken, String userData) {
        Logging.d(TAG, "joinRoom()");
        if (roomState != QNRoomState.IDLE) {
            Logging.e(TAG, "join room when room state is " + roomState.name());
            return;
        }

        this.roomToken = roomToken;
        room.joinRoom(roomToken, userData);
    }

    @Override
    public void kickOutUser(String userId) {
        if (!isConnected()) {
            Logging.w(TAG, "skip kickOutUser, connection hasn't established");
            return;
        }
        JSONObject data = new JSONObject();
        JsonUtils.put(data, "command", SignalType.CONTROL_KICK_OUT_USER.getValue());
        JsonUtils.put(data, "playerid", userId);
        signalingClient.sendMessage(SignalType.CONTROL, data, new KickOutUserCallback(userId));
    }

    /**
     * The flag is set before leaveRoom so it is already visible when the close callback arrives.
     */
    @Override
    public void leaveRoom() {
        leaving = true;
        room.leaveRoom(LeaveReason.LOCAL);
    }

    @Override
    public void startCapture() {
        Logging.d(TAG, "startCapture()");
        if (cameraTrack != null) {
            cameraTrack.setImage(null);
            cameraTrack.startCapture(rtcSetting.getVideoPreviewFormat());
        }
    }

    @Override
    public void stopCapture() {
        Logging.d(TAG, "stopCapture()");
        cameraTrack.stopCapture();
    }

    @Override
    public void switchCamera(QNCameraSwitchResultCallback switchResultCallback) {
        cameraTrack.switchCamera(switchResultCallback);
    }

    @Override
    public void destroy() {
        Logging.i(TAG, "destroy()");
        releaseAudio();
        if (roomState != QNRoomState.IDLE) {
            leaveRoom();
        }
        if (room != null) {
            room.destroy();
        }
        if (sourceProvider != null) {
            sourceProvider.destroy();
        }
        if (signalingClient != null) {
            signalingClient.destroy();
        }

        if (capturePreview != null) {
            capturePreview.release();
            capturePreview = null;
        }

        for (QNSurfaceView view : surfaceViews) {
            view.release();
        }
        surfaceViews.clear();
        for (QNTextureView view : textureViews) {
            view.release();
        }
        textureViews.clear();
        trackInfoMap.clear();

        if (videoProcessor != null) {
            videoProcessor.release();
        }
        // With the listener cleared, any notification still queued on mainHandler finds no
        // listener and returns.
        eventListener = null;
        if (audioMixingManager != null) {
            audioMixingManager.stopAudioMixing();
        }

        if (audioFormatConverter != null) {
            audioFormatConverter.release();
            audioFormatConverter = null;
        }

        eglBase.release();
        PeerConnectionFactoryHelper.dispose();
        QosManager.getInstance().reportUninit();
    }

    @Override
    public void setEventListener(QNRTCEngineEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void setAutoSubscribe(boolean autoSubscribe) {
        this.autoSubscribe = autoSubscribe;
    }

    @Override
    public QNRoomState getRoomState() {
        return roomState;
    }

    @Override
    public void manualFocus(float px, float py, int frameWidth, int frameHeight) {
        cameraTrack.manualFocus(px, py, frameWidth, frameHeight);
    }

    @Override
    public QNAudioMixingManager getAudioMusicMixingManager() {
        if (audioMixingManager == null) {
            audioMixingManager =
                    new AudioMixingManagerImpl(audioManager.getAudioFormat(), audioManager);
        }
        return audioMixingManager;
    }

    private void initAudio(Context context) {
        // The route listener is attached before init so route changes during init are reported
        // too.
        AudioRouteHandler audioDeviceChangeListener = new AudioRouteHandler();
        audioManager = AudioDeviceManager.create(context.getApplicationContext(), rtcSetting);
        audioManager.setAudioRouteListener(audioDeviceChangeListener);
        audioManager.init();
    }

    private void releaseAudio() {
        // The listener is detached before release so teardown triggers no route callbacks.
        if (audioManager != null) {
            audioManager.setAudioRouteListener(null);
            audioManager.release();
        }
    }

    private void notifyRoomStateChanged(QNRoomState roomState) {
        if (eventListener == null) {
            return;
        }
        eventListener.onRoomStateChanged(roomState);
    }

    private void notifyError(OperationResult error) {
        if (eventListener == null) {
            return;
        }
        eventListener.onError(error.getErrorCode(), error.getErrorMessage());
    }

    /**
     * Runs on the main thread. The listener hears about the tracks first; then, if autoSubscribe
     * is on, the same list is subscribed, even when no listener is set.
     */
    private void notifyRemotePublished(String roomId, List<QNTrackInfo> trackInfoList) {
        if (eventListener != null) {
            eventListener.onRemotePublished(roomId, trackInfoList);
        }
        if (isAutoSubscribe()) {
            subscribeTracks(trackInfoList);
        }
    }

    private void notifyRemoteUnpublished(String roomId, List<QNTrackInfo> trackInfoList) {
        if (eventListener == null) {
            return;
        }
        eventListener.onRemoteUnpublished(roomId, trackInfoList);
    }

    private void notifySubscribed(String roomId, List<QNTrackInfo> trackInfoList) {
        if (eventListener == null) {
            return;
        }
        eventListener.onSubscribed(roomId, trackInfoList);
    }

    private void notifyKickedOut(String reason) {
        if (eventListener == null) {
            return;
        }
        eventListener.onKickedOut(reason);
    }

    private void notifyRemoteUserMuted(String userId, List<QNTrackInfo> trackInfoList) {
        if (eventListener == null) {
            return;
        }
        eventListener.onRemoteUserMuted(userId, trackInfoList);
    }

    private void notifyLocalPublished(List<QNTrackInfo> trackInfoList) {
        if (eventListener == null) {
            return;
        }
        eventListener.onLocalPublished(trackInfoList);
    }

    private void notifyCreateMergeJobSuccess(String mergeJobId) {
        if (eventListener == null) {
            return;
        }
        eventListener.onCreateMergeJobSuccess(mergeJobId);
    }

    private void notifyAudioRouteChanged(QNAudioDevice audioDevice) {
        if (eventListener == null) {
            return;
        }
        eventListener.onAudioRouteChanged(audioDevice);
    }

    private void notifyStatisticsUpdated(QNStatisticsReport statisticsReport) {
        if (eventListener == null) {
            return;
        }
        eventListener.onStatisticsUpdated(statisticsReport);
    }

    private void notifyRemoteStatisticsUpdated(List<QNStatisticsReport> reportList) {
        if (eventListener == null) {
            return;
        }
        eventListener.onRemoteStatisticsUpdated(reportList);
    }

    private void notifyRoomLeft() {
        if (eventListener == null) {
            return;
        }
        eventListener.onRoomLeft();
    }

    private void notifyRemoteUserJoined(RemotePlayer remotePlayer) {
        if (eventListener == null) {
            return;
        }
        eventListener.onRemoteUserJoined(remotePlayer.getId(), remotePlayer.getPlayerData());
    }

    private void notifyRemoteUserReconnecting(RemotePlayer remotePlayer) {
        if (eventListener == null) {
            return;
        }
        eventListener.onRemoteUserReconnecting(remotePlayer.getId());
    }

    private void notifyRemoteUserReconnected(RemotePlayer remotePlayer) {
        if (eventListener == null) {
            return;
        }
        eventListener.onRemoteUserReconnected(remotePlayer.getId());
    }

    private void notifyRemoteUserLeft(RemotePlayer remotePlayer) {
        if (eventListener == null) {
            return;
        }
        eventListener.onRemoteUserLeft(remotePlayer.getId());
    }

    /**
     * Delivers one callback for each message, in list order.
     */
    private void notifyMessageReceived(List<QNCustomMessage> messageList) {
        if (eventListener == null) {
            return;
        }
        for (QNCustomMessage message : messageList) {
            eventListener.onMessageReceived(message);
        }
    }

    private void notifySubscribedProfileChanged(String userId, List<QNTrackInfo> trackInfoList) {
        if (eventListener == null) {
            return;
        }
        eventListener.onSubscribedProfileChanged(userId, trackInfoList);
    }

    /**
     * Each non-null error is logged and reported to QoS on the calling thread. It is posted to the
     * listener only if one is set, and notifyError checks again when the post runs, since destroy
     * may have cleared the listener in between.
     */
    private void reportError(OperationResult error) {
        if (error == null) {
            return;
        }

        Logging.e(TAG, "notifyError() " + error.toString());
        QosManager.getInstance().reportSdkError(error.getErrorCode(), error.getErrorMessage());

        if (eventListener == null) {
            return;
        }
        mainHandler.post(() -> notifyError(error));
    }

    private EglBase.Context getEglContext() {
        return eglBase.getEglBaseContext();
    }

    private QNTrackInfo createMasterTrack(QNSourceType sourceType) {
        // Built through the same builder the app uses, with the master flag set. MediaTrack
        // results are recorded in trackInfoMap so unpublish, publish failure and room close can
        // remove them.
        QNTrackInfo masterTrack = createTrackInfoBuilder()
                .setSourceType(sourceType)
                .setMaster(true)
                .create();
        if (masterTrack instanceof MediaTrack) {
            MediaTrack track = (MediaTrack) masterTrack;
            trackInfoMap.put(track.getKey(), track);
        }
        return masterTrack;
    }

    private void changeRoomState(QNRoomState roomState) {
        updateRoomState(roomState, 0, "");
    }

    /**
     * Setting the current state again does nothing: no notification and no QoS report. The field
     * is written at once while the listener hears later on the main thread. For example, two
     * onReconnecting events in a row report only the first; QoS gets the ordinal with the code and
     * message.
     */
    private void updateRoomState(QNRoomState roomState, int code, String message) {
        if (this.roomState == roomState) {
            return;
        }

        Logging.d(TAG, "updateRoomState() " + roomState.name());
        this.roomState = roomState;
        mainHandler.post(() -> notifyRoomStateChanged(roomState));
        QosManager.getInstance().reportRoomStateChanged(roomState.ordinal(), code, message);
    }

    /**
     * Cached until onRoomClosed sets it to null, after which the next publish asks the room for a
     * new transport.
     */
    private PubTransport getOrCreatePubConnection() {
        if (pubConnection == null) {
            pubConnection = room.createPubTransport();
        }
        return pubConnection;
    }

    private SubTransport getOrCreateSubConnection() {
        if (subConnection == null) {
            subConnection = room.createSubTransport();
        }
        return subConnection;
    }

    /**
     * RECONNECTED counts as connected, so calls keep working after a recovery.
     */
    private boolean isConnected() {
        return roomState == QNRoomState.CONNECTED
                || roomState == QNRoomState.RECONNECTED;
    }

    private boolean isAutoSubscribe() {
        return autoSubscribe;
    }

    /**
     * Receives signaling connection events: a connect leads to room authentication, and close,
     * reconnect and errors drive the room state.
     */
    public class SignalingEventHandler implements SignalEventListener {
        private SignalingEventHandler() {}

        @Override
        public void onConnected() {
            room.authenticate();
        }

        @Override
        public void onClosed(int err, String errMsg) {
            updateRoomState(QNRoomState.IDLE, err, errMsg);
            if (leaving) {
                leaving = false;
                mainHandler.post(() -> notifyRoomLeft());
            }
        }

        @Override
        public void onReconnecting(int err, String errMsg) {
            updateRoomState(QNRoomState.RECONNECTING, err, errMsg);
        }

        @Override
        public void onError(OperationResult result) {
            // re-map special error code
            if (result.getErrorCode() == 20110) {
                updateRoomState(QNRoomState.IDLE, result.getErrorCode(), result.getErrorMessage());
                Logging.e(TAG, "sdk inner error, " + result.toString());
                reportError(new OperationResult(20111, result.getErrorMessage()));
                return;
            } else if (result.getErrorCode() == 20100) {
                updateRoomState(QNRoomState.IDLE, result.getErrorCode(), result.getErrorMessage());
                Logging.e(TAG, "sdk inner error, " + result.toString());
                reportError(new OperationResult(20111, result.getErrorMessage()));
                return;
            }
            reportError(result);
        }
    }

    /**
     * Turns room events into state changes, track cleanup and listener notifications posted to the
     * main thread.
     */
    public class RoomEventHandler implements RoomEventListener {
        private RoomEventHandler() {}

        @Override
        public void onRoomConnecting() {
            changeRoomState(QNRoomState.CONNECTING);
        }

        @Override
        public void onRemotePublished(String playerId, List<QNTrackInfo> trackInfos) {
            mainHandler.post(() -> notifyRemotePublished(playerId, trackInfos));
        }

        @Override
        public void onRemoteUnpublished(String playerId, List<QNTrackInfo> trackInfos) {
            mainHandler.post(() -> notifyRemoteUnpublished(playerId, trackInfos));
        }

        @Override
        public void onSubscribed(String playerId, List<QNTrackInfo> trackInfos) {
            mainHandler.post(() -> notifySubscribed(playerId, trackInfos));
        }

        @Override
        public void onRemoteUserMuted(String playerId, List<QNTrackInfo> trackInfos) {
            mainHandler.post(() -> notifyRemoteUserMuted(playerId, trackInfos));
        }

        @Override
        public void onSubscribedProfileChanged(String playerId, List<QNTrackInfo> trackInfos) {
            mainHandler.post(() -> notifySubscribedProfileChanged(playerId, trackInfos));
        }

        @Override
        public void onLocalTracksMuted(List<QNTrackInfo> trackInfos) {
            Logging.d(TAG, "onMuteLocalTracks()");
        }

        @Override
        public void onLocalUnpublished(List<QNTrackInfo> trackInfos) {
            Logging.d(TAG, "onLocalUnPublished()");

            removeUnpublishedTracks(trackInfos);
        }

        @Override
        public void onRemoteUserJoined(RemotePlayer remotePlayer) {
            mainHandler.post(() -> notifyRemoteUserJoined(remotePlayer));
        }

        @Override
        public void onRemoteUserReconnecting(RemotePlayer remotePlayer) {
            mainHandler.post(() -> notifyRemoteUserReconnecting(remotePlayer));
        }

        @Override
        public void onRemoteUserReconnected(RemotePlayer remotePlayer) {
            mainHandler.post(() -> notifyRemoteUserReconnected(remotePlayer));
        }

        @Override
        public void onRemoteUserLeft(RemotePlayer remotePlayer) {
            mainHandler.post(() -> notifyRemoteUserLeft(remotePlayer));
        }

        @Override
        public void onRoomConnected() {
            if (roomState == QNRoomState.RECONNECTING) {
                changeRoomState(QNRoomState.RECONNECTED);
            } else {
                changeRoomState(QNRoomState.CONNECTED);
            }
            if (pubConnection != null) {
                pubConnection.onSignalRecovered();
            }
            if (subConnection != null) {
                subConnection.onSignalRecovered();
            }
        }

        @Override
        public void onRemoteStatisticsUpdated(List<QNStatisticsReport> statisticsReports) {
            mainHandler.post(() -> notifyRemoteStatisticsUpdated(statisticsReports));
        }

        @Override
        public void onMessageReceived(List<QNCustomMessage> messageList) {
            mainHandler.post(() -> notifyMessageReceived(messageList));
        }

        @Override
        public void onCreateForwardJobSuccess(String jobId) {
            mainHandler.post(() -> notifyForwardJobCreated(jobId));
        }

        private void notifyForwardJobCreated(String jobId) {
            if (eventListener == null) {
                return;
            }

            eventListener.onCreateForwardJobSuccess(jobId);
        }

        @Override
        public void onRemoteTrackAdded(String playerId, MediaStreamTrack mediaStreamTrack) {
            Logging.d(TAG, "remote media track added " + mediaStreamTrack.id());
        }

        @Override
        public void onTransportReady(String id) {
            Logging.d(TAG, "transport ready, id " + id);
        }

        @Override
        public void onLocalPublishFailed(List<QNTrackInfo> trackInfos) {
            Logging.d(TAG, "onLocalPublishedFailed()");
            removeUnpublishedTracks(trackInfos);
        }

        @Override
        public void onStatisticsUpdated(QNStatisticsReport statisticsReport) {
            mainHandler.post(() -> notifyStatisticsUpdated(statisticsReport));
        }

        @Override
        public void onLocalPublished(List<QNTrackInfo> trackInfos) {
            mainHandler.post(() -> notifyLocalPublished(trackInfos));
        }

        @Override
        public void onKickedOut(String userId) {
            mainHandler.post(() -> notifyKickedOut(userId));
        }

        @Override
        public void onError(OperationResult result) {
            if (result.getErrorCode() == 20103) {
                updateRoomState(QNRoomState.IDLE, result.getErrorCode(), result.getErrorMessage());
            } else if (result.getErrorCode() == 20111) {
                updateRoomState(QNRoomState.IDLE, result.getErrorCode(), result.getErrorMessage());
            }
            reportError(result);
        }

        @Override
        public void onRoomClosed(LeaveReason reason) {
            Logging.d(TAG, "onRoomClosed : " + reason.name());
            pubConnection = null;
            subConnection = null;
            for (MediaTrack mediaTrack : trackInfoMap.values()) {
                room.removeLocalTrack(mediaTrack);
            }
            if (audioMixingManager != null) {
                audioMixingManager.stopAudioMixing();
            }
        }

        private void removeUnpublishedTracks(List<QNTrackInfo> trackInfos) {
            // Only tracks listed in trackInfoMap, which are the master tracks made here, are
            // removed from the room and the map; other local tracks stay until destroyTrack.
            for (QNTrackInfo trackInfo : trackInfos) {
                if (!(trackInfo instanceof MediaTrack)) {
                    continue;
                }
                MediaTrack mediaTrack = (MediaTrack) trackInfo;
                String key = mediaTrack.getKey();
                if (trackInfoMap.containsKey(key)) {
                    room.removeLocalTrack(mediaTrack);
                    trackInfoMap.remove(key);
                }
            }
        }
    }

    /**
     * Posts the new route to the listener on the main thread, while the QoS device report runs at
     * once on the calling thread.
     */
    public class AudioRouteHandler implements AudioRouteListener {
        private AudioRouteHandler() {}

        @Override
        public void onAudioRouteChanged(QNAudioDevice audioDevice) {
            mainHandler.post(() -> notifyAudioRouteChanged(audioDevice));
            QosManager.getInstance().reportDeviceChanged(true, audioDevice.value());
        }
    }

    /**
     * Passes errors from the track source provider through reportError, so they are logged,
     * reported to QoS and posted to the listener.
     */
    public class ErrorHandler implements ErrorListener {
        private ErrorHandler() {}

        @Override
        public void onError(OperationResult result) {
            reportError(result);
        }
    }

    /**
     * startTime is taken when the callback is built, just before the request is sent, so QoS can
     * measure request time. QoS gets the result before it is checked, for success and failure
     * alike.
     */
    public class KickOutUserCallback implements SignalListener {
        public long startTime;
        public String kickedUserId;

        public KickOutUserCallback(String kickedUserId) {
            this.startTime = System.currentTimeMillis();
            this.kickedUserId = kickedUserId;
        }

        @Override
        public void onResponse(SignalType signal, OperationResult result, JSONObject payload) {
            QosManager.getInstance().reportKickoutUser(kickedUserId, startTime, result);

            if (result.getErrorCode() != 0) {
                Logging.w(TAG, "KickOutUser fail: " + result.toString());
                reportError(result);
                return;
            }

            // optString returns an empty string for a missing key, so isEmpty catches a reply
            // without "command".
            String command = payload.optString("command");
            if (command.isEmpty()) {
                Logging.e(TAG, "Error message: " + payload);
                return;
            }

            if (command.equals(SignalType.CONTROL_KICK_OUT_USER.getValue())) {
                String playerId = payload.optString("playerid");
                Logging.i(TAG, "kick out user: " + playerId + ", done");
            }
        }
    }

    /**
     * Only failures are surfaced, through reportError; a successful reply is ignored.
     */
    public class SetMergeLayoutsCallback implements SignalListener {
        private SetMergeLayoutsCallback() {}

        @Override
        public void onResponse(SignalType type, OperationResult result, JSONObject payload) {
            if (result.getErrorCode() != 0) {
                Logging.w(TAG, "SetMergeStreamLayouts fail: " + result.toString());
                reportError(result);
            }
        }
    }

    /**
     * The start time is taken when the request is sent. QoS gets both times and the result on
     * every reply, before the error check.
     */
    public class CreateMergeJobCallback implements SignalListener {
        public long startTime;

        public CreateMergeJobCallback() {
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public void onResponse(SignalType type, OperationResult result, JSONObject payload) {
            QosManager.getInstance()
                    .reportCreateMergeJob(startTime, System.currentTimeMillis(), "", result);

            if (result.getErrorCode() != 0) {
                Logging.w(TAG, "CreateMergeJob fail: " + result.toString());
                reportError(result);
                return;
            }

            // Falls back to an empty string if the reply has no "id"; that value is still posted
            // to the listener.
            String mergeJobId = payload.optString("id");
            mainHandler.post(() -> notifyCreateMergeJobSuccess(mergeJobId));
        }
    }

}
