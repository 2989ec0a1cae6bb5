/*
 * Mutable holder of engine options passed to createEngine, with a getter for each option.
 * toJsonObjectForSetting turns most of them into a flat JSONObject. The three nested enums list
 * the camera facing, transport policy and BWE policy choices.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.util.JsonUtils;

import org.json.JSONObject;

/**
 * Engine settings; each setter returns this, so calls chain.
 */
public class QNRTCSetting {
    public enum CAMERA_FACING_ID {
        BACK,
        FRONT
    }

    public enum TransportPolicy {
        FORCE_UDP,
        PREFER_UDP,
        FORCE_TCP
    }

    public enum BWEPolicy {
        GCC,
        TCC
    }

    /**
     * Front camera, hardware codec and speakerphone routing start on. The other booleans start
     * false, both bitrates start at 0, and fieldTrials starts null.
     */
    private CAMERA_FACING_ID cameraID = CAMERA_FACING_ID.FRONT;
    private boolean hwCodecEnabled = true;
    private boolean maintainResolution;
    private boolean encoderQualityMode;
    private boolean aec3Enabled;
    private boolean lowAudioSampleRateEnabled;
    private boolean defaultAudioRouteToSpeakerphone = true;
    /**
     * Two separate QNVideoFormat objects built from the same arguments.
     */
    private QNVideoFormat videoPreviewFormat = new QNVideoFormat(640, 480, 20);
    private QNVideoFormat videoEncodeFormat = new QNVideoFormat(640, 480, 20);
    private int videoBitrate;
    private int audioBitrate;
    private String fieldTrials;
    private TransportPolicy transportPolicy = TransportPolicy.PREFER_UDP;
    private BWEPolicy bwePolicy = BWEPolicy.GCC;

    /**
     * cameraID.name() is called when the JSON is built, so a null here makes
     * toJsonObjectForSetting fail.
     */
    public QNRTCSetting setCameraID(CAMERA_FACING_ID cameraID) {
        this.cameraID = cameraID;
        return this;
    }

    public CAMERA_FACING_ID getCameraID() {
        return cameraID;
    }

    public QNRTCSetting setHWCodecEnabled(boolean enabled) {
        this.hwCodecEnabled = enabled;
        return this;
    }

    public boolean isHWCodecEnabled() {
        return hwCodecEnabled;
    }

    public QNRTCSetting setMaintainResolution(boolean maintainResolution) {
        this.maintainResolution = maintainResolution;
        return this;
    }

    public boolean isMaintainResolution() {
        return maintainResolution;
    }

    public boolean isEncoderQualityMode() {
        return encoderQualityMode;
    }

    public QNRTCSetting setAEC3Enabled(boolean enabled) {
        this.aec3Enabled = enabled;
        return this;
    }

    public boolean isAEC3Enabled() {
        return aec3Enabled;
    }

    public QNRTCSetting setLowAudioSampleRateEnabled(boolean enabled) {
        this.lowAudioSampleRateEnabled = enabled;
        return this;
    }

    public boolean isLowAudioSampleRateEnabled() {
        return lowAudioSampleRateEnabled;
    }

    public QNRTCSetting setDefaultAudioRouteToSpeakerphone(boolean speakerphone) {
        this.defaultAudioRouteToSpeakerphone = speakerphone;
        return this;
    }

    public boolean isDefaultAudioRouteToSpeakerphone() {
        return defaultAudioRouteToSpeakerphone;
    }

    /**
     * The JSON build reads width, height and frameRate from this format, so it must not be null by
     * then.
     */
    public QNRTCSetting setVideoPreviewFormat(QNVideoFormat format) {
        this.videoPreviewFormat = format;
        return this;
    }

    public QNVideoFormat getVideoPreviewFormat() {
        return videoPreviewFormat;
    }

    /**
     * Same rule as the preview format: its fields are read one by one when the JSON is built.
     */
    public QNRTCSetting setVideoEncodeFormat(QNVideoFormat format) {
        this.videoEncodeFormat = format;
        return this;
    }

    public QNVideoFormat getVideoEncodeFormat() {
        return videoEncodeFormat;
    }

    public QNRTCSetting setVideoBitrate(int bitrate) {
        this.videoBitrate = bitrate;
        return this;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    /**
     * Not written by toJsonObjectForSetting; only getFieldTrials exposes it.
     */
    public QNRTCSetting setFieldTrials(String fieldTrials) {
        this.fieldTrials = fieldTrials;
        return this;
    }

    public String getFieldTrials() {
        return fieldTrials;
    }

    public TransportPolicy getTransportPolicy() {
        return transportPolicy;
    }

    public BWEPolicy getBWEPolicy() {
        return bwePolicy;
    }

    /**
     * Writes nine keys. Enums go in by name, booleans and the video bitrate as they are, and each
     * format as width x height @ frameRate; for example, width 1280, height 720 and frameRate 30
     * give "1280x720@30". encoderQualityMode, the speakerphone default, the audio bitrate,
     * fieldTrials and the BWE policy are not included.
     */
    public JSONObject toJsonObjectForSetting() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "camera_id", cameraID.name());
        JsonUtils.put(json, "hw_codec", hwCodecEnabled);
        JsonUtils.put(json, "maintain_resolution", maintainResolution);
        JsonUtils.put(json, "aec3", aec3Enabled);
        JsonUtils.put(json, "low_audio_sample_rate", lowAudioSampleRateEnabled);
        JsonUtils.put(json, "preview_format", videoPreviewFormat.width + "x" + videoPreviewFormat.height + "@" + videoPreviewFormat.frameRate);
        JsonUtils.put(json, "encode_format", videoEncodeFormat.width + "x" + videoEncodeFormat.height + "@" + videoEncodeFormat.frameRate);
        JsonUtils.put(json, "video_bitrate", videoBitrate);
        JsonUtils.put(json, "transport_policy", transportPolicy.name());
        return json;
    }
}
