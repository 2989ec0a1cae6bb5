/*
 * Builds the WebRTC PeerConnectionFactory from SDK settings. createFactory assembles a field-trial
 * string from fixed entries, setting flags, the alignment reported by RtcConfigManager and any
 * caller-supplied trials, and initializes the library with it. It then builds the factory with the
 * given audio module and, when hardware codecs are on, EGL-backed codec factories. The builder
 * needs initialize to have run first.
 */
package com.qiniu.droid.rtc.util;

import android.content.Context;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNRTCEnv;
import com.qiniu.droid.rtc.QNRTCSetting;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactoryHelper {

    public static PeerConnectionFactory createFactory(Context context, AudioDeviceModule audioModule, EglBase.Context eglContext,
                                                      QNRTCSetting setting) {
        Logging.i("PeerConnectionFactoryUtils", "Peer connection factory creating...");
        // Each trial is "Name/Group/" and entries are joined with no separator, e.g.
        // "A/Enabled/B/Enabled/".
        String fieldTrials = "";
        fieldTrials += "VideoFrameEmit/Enabled/";
        fieldTrials += "WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/";
        fieldTrials += "QNRTC-DisableApmMultiBand/Enabled/";
        if (setting.isMaintainResolution()) {
            fieldTrials += "WebRTC-Video-MaintainResolutionDegradation/Enabled/";
        }
        if (setting.isEncoderQualityMode()) {
            Logging.i("PeerConnectionFactoryUtils", "Encoder Quality mode");
            fieldTrials += "QNRTC-Encoder-RC-QUALITY-MODE/Enabled/";
            // Besides the trial string, this switches the MediaCodec encoder's static quality
            // mode.
            MediaCodecVideoEncoder.setEncodeQualityMode();
        }
        if (setting.isAEC3Enabled()) {
            fieldTrials += "WebRTC-Aec3Enable/Enabled/";
        }
        // getResolutionAlignment as written returns only 16 or 32, so with hardware codecs on
        // exactly one alignment trial is added.
        if (setting.isHWCodecEnabled() && RtcConfigManager.getInstance().getResolutionAlignment() == 16) {
            fieldTrials += "QNRTC-ForceSimulcastALignment16/Enabled/";
        } else if (setting.isHWCodecEnabled() && RtcConfigManager.getInstance().getResolutionAlignment() == 32) {
            fieldTrials += "QNRTC-ForceSimulcastALignment32/Enabled/";
        }

        // Caller trials go last and must use the same "Name/Group/" form to parse.
        if (!TextUtils.isEmpty(setting.getFieldTrials())) {
            fieldTrials += setting.getFieldTrials();
        }
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)
                        .setEnableInternalTracer(false)
                        .setFieldTrials(fieldTrials)
                        .createInitializationOptions());
        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
        // Without hardware codecs no codec factories are set and the builder's defaults apply.
        if (setting.isHWCodecEnabled()) {
            builder.setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglContext));
            builder.setVideoEncoderFactory(
                    new DefaultVideoEncoderFactory(eglContext, false, false));
        }
        builder.setOptions(null).setAudioDeviceModule(audioModule);
        PeerConnectionFactory peerConnectionFactory = builder.createPeerConnectionFactory();
        Logging.i("PeerConnectionFactoryUtils", "Peer connection factory created.");
        if (QNRTCEnv.getLogLevel() != null) {
            // The SDK log level is mapped by ordinal, so its enum must list levels in the same
            // order as Logging.Severity.
            setLogLevel(Logging.Severity.values()[QNRTCEnv.getLogLevel().ordinal()]);
        }
        return peerConnectionFactory;
    }

    public static void setLogLevel(Logging.Severity severity) {
        Logging.enableLogToDebugOutput(severity);
    }

    public static void dispose() {
        // Capture is stopped before the tracer is shut down.
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }
}
