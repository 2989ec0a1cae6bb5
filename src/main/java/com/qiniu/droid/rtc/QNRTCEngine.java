/*
 * Abstract API of a real-time audio and video engine. The two createEngine factories return a new
 * RtcEngineImpl, and every other operation except the one-argument joinRoom is abstract. Callers
 * create an engine from a QNRTCSetting and, optionally, a QNRTCEngineEventListener. They then use
 * it for room membership, publishing and subscribing tracks passed as QNTrackInfo lists, capture
 * and rendering, audio routing, statistics, messaging, and merge or forward jobs. setEventListener
 * takes the same listener type that createEngine does.
 */
package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.engine.RtcEngineImpl;
import com.qiniu.droid.rtc.model.QNForwardJob;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeTrackOption;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import java.util.List;

/**
 * The engine's public surface; RtcEngineImpl is its one implementation.
 */
public abstract class QNRTCEngine {
    /**
     * Same as the three-argument form with a null listener, so the engine starts without one until
     * setEventListener is called.
     */
    public static QNRTCEngine createEngine(Context context, QNRTCSetting setting) {
        return createEngine(context, setting, null);
    }

    /**
     * Each call constructs a separate RtcEngineImpl and passes the listener through as given,
     * including null.
     */
    public static QNRTCEngine createEngine(Context context, QNRTCSetting setting, QNRTCEngineEventListener listener) {
        return new RtcEngineImpl(context, setting, listener);
    }

    /**
     * Joins with no user data.
     */
    public void joinRoom(String roomToken) {
        joinRoom(roomToken, null);
    }

    public abstract void pushAudioBuffer(byte[] audioBuffer);

    /**
     * This overload carries a QNAudioFormat (sample rate, channel count, bits per sample) for the
     * bytes; the one above takes bytes alone.
     */
    public abstract void pushAudioBuffer(byte[] audioBuffer, QNAudioFormat audioFormat);

    public abstract void setAudioSourceCallback(QNAudioSourceCallback audioSourceCallback);

    public abstract void setLocalAudioRecordVolume(double volume);

    /**
     * The volume, local packet and remote packet callbacks are each registered per QNTrackInfo.
     */
    public abstract void setAudioVolumeCallback(QNTrackInfo trackInfo, QNAudioVolumeCallback callback);

    public abstract void setLocalAudioPacketCallback(QNTrackInfo trackInfo, QNLocalAudioPacketCallback callback);

    public abstract void setRemoteAudioPacketCallback(QNTrackInfo trackInfo, QNRemoteAudioPacketCallback callback);

    public abstract void setDefaultAudioRouteToSpeakerphone(boolean defaultToSpeaker);

    public abstract void setSpeakerphoneOn(boolean on);

    public abstract void startAudioProcessingDump(String filePath);

    public abstract void stopAudioProcessingDump();

    public abstract void enableStatistics(int intervalMs);

    /**
     * Overload of enableStatistics without the interval argument.
     */
    public abstract void enableStatistics();

    public abstract void disableStatistics();

    public abstract void setExposureCompensation(int exposure);

    public abstract int getMinExposureCompensation();

    public abstract int getMaxExposureCompensation();

    public abstract boolean turnLightOn();

    public abstract boolean turnLightOff();

    public abstract List<Float> getZooms();

    public abstract void setZoom(float zoom);

    public abstract void publishAudio();

    public abstract void publishVideo();

    public abstract void pushVideoBuffer(String trackId, QNVideoFrame videoFrame);

    public abstract void pushCameraTrackWithImage(QNImage image);

    public abstract void publish();

    public abstract void publishTracks(List<QNTrackInfo> trackInfoList);

    public abstract void unPublishVideo();

    public abstract void unPublishAudio();

    public abstract void unPublish();

    public abstract void unPublishTracks(List<QNTrackInfo> trackInfoList);

    public abstract void subscribeTracks(List<QNTrackInfo> trackInfoList);

    public abstract void unSubscribeTracks(List<QNTrackInfo> trackInfoList);

    public abstract void updateSubscribeTracks(List<QNTrackInfo> trackInfoList);

    public abstract void muteLocalAudio(boolean mute);

    public abstract void muteLocalVideo(boolean mute);

    public abstract void muteTracks(List<QNTrackInfo> trackInfoList);

    public abstract void setMirror(boolean mirror);

    public abstract void setPreviewMirror(boolean mirror);

    public abstract void sendMessage(List<String> userIdList, String messageId, String message);

    public abstract void createForwardJob(QNForwardJob forwardJob);

    public abstract void createMergeJob(QNMergeJob mergeJob);

    /**
     * stopForwardJob and stopMergeStream each come with and without a delayMS argument, and both
     * take the job id first.
     */
    public abstract void stopForwardJob(String jobId, long delayMS);

    public abstract void stopForwardJob(String jobId);

    /**
     * Here the track options come first and the job id second, the reverse of the stop methods;
     * removeMergeStreamLayouts uses the same order.
     */
    public abstract void setMergeStreamLayouts(List<QNMergeTrackOption> trackOptionList, String jobId);

    public abstract void stopMergeStream(String jobId, long delayMS);

    public abstract void stopMergeStream(String jobId);

    public abstract void removeMergeStreamLayouts(List<QNMergeTrackOption> trackOptionList, String jobId);

    public abstract void setBeauty(QNBeautySetting qnBeautySetting);

    public abstract void setVideoWaterMark(QNVideoWaterMark waterMark);

    public abstract void clearVideoWaterMark();

    public abstract void muteRemoteAudio(boolean mute);

    public abstract void setRemoteAudioCallback(QNTrackInfo trackInfo, QNRemoteAudioCallback callback);

    public abstract void setRemoteAudioVolume(String trackId, double volume);

    public abstract void setLocalVideoSEI(List<QNTrackInfo> videoTracks, String sei, int seiPayloadType);

    public abstract List<QNRTCUser> getUserList();

    public abstract boolean isFirstUser();

    public abstract void setRenderWindow(QNTrackInfo trackInfo, QNSurfaceView surfaceView);

    /**
     * Takes a QNTextureView where setRenderWindow takes a QNSurfaceView, with the same track
     * argument.
     */
    public abstract void setRenderTextureWindow(QNTrackInfo trackInfo, QNTextureView textureView);

    public abstract void setCaptureVideoCallBack(QNCaptureVideoCallback callback);

    public abstract void setCapturePreviewWindow(QNSurfaceView glSurfaceView);

    public abstract void setPreviewEnabled(boolean enabled);

    public abstract QNTrackInfoBuilder createTrackInfoBuilder();

    public abstract void destroyTrack(QNTrackInfo trackInfo);

    /**
     * The one-argument joinRoom forwards here with a null userData, so every implementation has to
     * accept null as the second argument.
     */
    public abstract void joinRoom(String roomToken, String userData);

    public abstract void kickOutUser(String userId);

    public abstract void leaveRoom();

    public abstract void startCapture();

    public abstract void stopCapture();

    public abstract void switchCamera(QNCameraSwitchResultCallback switchResultCallback);

    public abstract void destroy();

    public abstract void setEventListener(QNRTCEngineEventListener eventListener);

    public abstract void setAutoSubscribe(boolean autoSubscribe);

    public abstract QNRoomState getRoomState();

    public abstract void manualFocus(float px, float py, int frameWidth, int frameHeight);

    public abstract QNAudioMixingManager getAudioMusicMixingManager();
}
