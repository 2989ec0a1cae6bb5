// Stand-in for Agora's RtcEngine (the full-sdk's native engine cannot load on a JVM): engines of one process that join the same channel of the same app id tell each other of users joining, leaving and muting, and of the first remote video; no media is sent; the microphone records silence while in a channel.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class RtcEngine {
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;
    private static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
    private static final int CLIENT_ROLE_BROADCASTER = 1;
    private static final int USER_OFFLINE_QUIT = 0;

    /** The users in each channel ("appId/channel"), in the order they joined. */
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();
    private static final List<RtcEngine> ENGINES = new ArrayList<>();
    /** Events reach the handlers on the engine's own thread, as the SDK's do. */
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "agora-events");
        thread.setDaemon(true);
        return thread;
    });

    private final String appId;
    private volatile IRtcEngineEventHandler handler;
    private VideoEncoderConfiguration videoConfig = new VideoEncoderConfiguration();
    private int channelProfile = 0;
    private int clientRole = 2;
    private boolean videoEnabled;
    private boolean audioMuted;
    private boolean videoMuted;
    private boolean frontCamera = true;
    private boolean speakerphone;
    private VideoCanvas localCanvas;
    private final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    private String channel;
    private int uid;
    private long joinedAt;
    /** Remote users whose first video frame was reported to this engine in the current channel. */
    private final Set<Integer> videoSeen = new HashSet<>();
    private IAudioFrameObserver audioObserver;
    private ScheduledExecutorService microphone;

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        this.appId = appId;
        this.handler = handler;
    }

    /** Each call makes a new engine, so that every user of this process has its own. */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("RtcEngine.create: no app id");
        }
        RtcEngine engine = new RtcEngine(appId, handler);
        ENGINES.add(engine);
        return engine;
    }

    /** Releases the engines that have left their channel; they send no more events. */
    public static synchronized void destroy() {
        for (Iterator<RtcEngine> it = ENGINES.iterator(); it.hasNext(); ) {
            RtcEngine engine = it.next();
            if (engine.channel == null) {
                engine.handler = null;
                it.remove();
            }
        }
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        synchronized (RtcEngine.class) {
            videoConfig = config;
        }
        return 0;
    }

    public int setChannelProfile(int profile) {
        synchronized (RtcEngine.class) {
            channelProfile = profile;
        }
        return 0;
    }

    public int setClientRole(int role) {
        synchronized (RtcEngine.class) {
            clientRole = role;
        }
        return 0;
    }

    public int enableVideo() {
        synchronized (RtcEngine.class) {
            videoEnabled = true;
            for (RtcEngine other : others()) {
                if (other.sends()) {
                    other.showVideoTo(this);
                }
                if (sends()) {
                    showVideoTo(other);
                }
            }
        }
        return 0;
    }

    /**
     * The token is ignored, and a uid of 0 is kept as 0, whereas the SDK checks the token and
     * assigns a uid for 0. The local handler also gets no join-success callback, unlike the SDK's
     * onJoinChannelSuccess.
     */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        synchronized (RtcEngine.class) {
            if (channel != null) {
                return ERR_JOIN_CHANNEL_REJECTED;
            }
            channel = appId + "/" + channelName;
            uid = optionalUid;
            joinedAt = System.currentTimeMillis();
            List<RtcEngine> members = CHANNELS.get(channel);
            if (members == null) {
                members = new ArrayList<>();
                CHANNELS.put(channel, members);
            }
            for (RtcEngine other : members) {
                if (other.sends()) {
                    userJoined(other);
                }
                if (sends()) {
                    other.userJoined(this);
                }
            }
            members.add(this);
            startMicrophone();
        }
        return 0;
    }

    /**
     * The local handler gets no onLeaveChannel callback here, unlike the SDK.
     */
    public int leaveChannel() {
        synchronized (RtcEngine.class) {
            if (channel == null) {
                return 0;
            }
            List<RtcEngine> members = CHANNELS.get(channel);
            members.remove(this);
            if (members.isEmpty()) {
                CHANNELS.remove(channel);
            }
            if (sends()) {
                final int leaving = uid;
                for (RtcEngine other : members) {
                    other.post(h -> h.onUserOffline(leaving, USER_OFFLINE_QUIT));
                    other.videoSeen.remove(leaving);
                }
            }
            channel = null;
            stopMicrophone();
            videoSeen.clear();
            remoteCanvases.clear();
        }
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        synchronized (RtcEngine.class) {
            if (audioMuted != muted) {
                audioMuted = muted;
                final int self = uid;
                for (RtcEngine other : audience()) {
                    other.post(h -> h.onUserMuteAudio(self, muted));
                }
            }
        }
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        synchronized (RtcEngine.class) {
            if (videoMuted != muted) {
                videoMuted = muted;
                final int self = uid;
                for (RtcEngine other : audience()) {
                    other.post(h -> h.onUserMuteVideo(self, muted));
                    showVideoTo(other);
                }
            }
        }
        return 0;
    }

    /**
     * Only a flag flips; no camera is switched, as the SDK would do.
     */
    public int switchCamera() {
        synchronized (RtcEngine.class) {
            frontCamera = !frontCamera;
        }
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        synchronized (RtcEngine.class) {
            speakerphone = enabled;
        }
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        synchronized (RtcEngine.class) {
            localCanvas = canvas;
        }
        return 0;
    }

    /**
     * The canvas is only stored; nothing is rendered into its view, unlike the SDK.
     */
    public int setupRemoteVideo(VideoCanvas canvas) {
        synchronized (RtcEngine.class) {
            remoteCanvases.put(canvas.uid, canvas);
        }
        return 0;
    }

    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        synchronized (RtcEngine.class) {
            stopMicrophone();
            audioObserver = observer;
            if (channel != null) {
                startMicrophone();
            }
        }
        return 0;
    }

    /** The microphone: 20 ms of silence (16 kHz, mono, 16-bit) every 20 ms, handed to the audio observer. */
    private void startMicrophone() {
        final IAudioFrameObserver observer = audioObserver;
        if (observer == null || microphone != null) {
            return;
        }
        microphone = Executors.newSingleThreadScheduledExecutor();
        microphone.scheduleAtFixedRate(() -> observer.onRecordFrame(new byte[640], 320, 2, 1, 16000), 20, 20, TimeUnit.MILLISECONDS);
    }

    private void stopMicrophone() {
        if (microphone != null) {
            microphone.shutdownNow();
            microphone = null;
        }
    }

    /** A user in the live-broadcasting profile sends only as a broadcaster; in the others everyone sends. */
    private boolean sends() {
        return channelProfile != CHANNEL_PROFILE_LIVE_BROADCASTING || clientRole == CLIENT_ROLE_BROADCASTER;
    }

    private List<RtcEngine> others() {
        List<RtcEngine> others = new ArrayList<>();
        if (channel != null) {
            for (RtcEngine engine : CHANNELS.get(channel)) {
                if (engine != this) {
                    others.add(engine);
                }
            }
        }
        return others;
    }

    /** The other users that receive what this one sends. */
    private List<RtcEngine> audience() {
        return sends() ? others() : new ArrayList<RtcEngine>();
    }

    /** Tells this engine of a remote user in its channel, with the state it joins in. */
    private void userJoined(RtcEngine remote) {
        final int remoteUid = remote.uid;
        final int elapsed = elapsed();
        post(h -> h.onUserJoined(remoteUid, elapsed));
        if (remote.audioMuted) {
            post(h -> h.onUserMuteAudio(remoteUid, true));
        }
        if (remote.videoMuted) {
            post(h -> h.onUserMuteVideo(remoteUid, true));
        }
        remote.showVideoTo(this);
    }

    /** The viewer decodes this engine's video once both have video on and this one sends it. */
    private void showVideoTo(RtcEngine viewer) {
        if (!videoEnabled || videoMuted || !viewer.videoEnabled || !viewer.videoSeen.add(uid)) {
            return;
        }
        boolean portrait = videoConfig.orientationMode == VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT;
        // The reported size is fixed at 360x640 or 640x360 by orientation alone, whereas the SDK
        // reports the decoded stream's own size, whatever dimensions the encoder configuration
        // sets.
        final int width = portrait ? 360 : 640;
        final int height = portrait ? 640 : 360;
        final int self = uid;
        final int elapsed = viewer.elapsed();
        viewer.post(h -> h.onFirstRemoteVideoDecoded(self, width, height, elapsed));
    }

    private int elapsed() {
        return (int) (System.currentTimeMillis() - joinedAt);
    }

    private void post(Consumer<IRtcEngineEventHandler> event) {
        IRtcEngineEventHandler target = handler;
        if (target != null) {
            EVENTS.execute(() -> event.accept(target));
        }
    }
}
