/*
 * Exercises the RTC engine against local signalling under Robolectric. Before each test a
 * WebSocket server starts on a free port and hands out that port, its frames, and its opened and
 * closed sockets through blocking queues. Tests build a room token that points at that server,
 * join, and watch the engine's callbacks, which a dynamic-proxy listener gathers. Two tests
 * instead use ApiServer's signalling, which signs tokens and keeps the room membership. Waiting is
 * done by polling while idling the main looper, because engine callbacks are posted there.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.engine.OperationResult;
import com.qiniu.droid.rtc.engine.RtcEngineImpl;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.room.RemoteTrackInfo;
import com.qiniu.droid.rtc.room.RtcRoom;
import com.qiniu.droid.rtc.signal.SignalType;
import com.qiniu.droid.rtc.source.VideoTrackImageReplacer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class QNRTCEngineTest {
    /**
     * The queues are filled on the server's threads and drained by the test thread with timed
     * polls.
     */
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    /**
     * Receives the bound port once the server has started; tests poll it because start returns
     * before the port is bound.
     */
    private final BlockingQueue<Integer> ports = new LinkedBlockingQueue<>();
    private final BlockingQueue<WebSocket> opened = new LinkedBlockingQueue<>();
    private final BlockingQueue<WebSocket> closed = new LinkedBlockingQueue<>();
    private WebSocketServer signalling;

    /** A loopback signalling server: it records every frame and accepts every auth. */
    @Before
    public void startSignalling() throws Exception {
        // Port 0 lets the system choose a free port.
        signalling = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { opened.add(conn); }

            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { closed.add(conn); }

            @Override public void onMessage(WebSocket conn, String message) {
                frames.add(message);
                // Each auth frame is answered with code 0 and the same rpcid, read from the JSON
                // text by a regex; other frames are only recorded.
                if (message.startsWith("auth=")) {
                    java.util.regex.Matcher rpcId = java.util.regex.Pattern.compile("\"rpcid\":\"([^\"]+)").matcher(message);
                    // group(1) needs find to have matched, so each auth frame has to carry an
                    // rpcid.
                    rpcId.find();
                    conn.send("auth-res={\"rpcid\":\"" + rpcId.group(1) + "\",\"code\":0,\"rtpcaps\":\"caps\"}");
                }
            }

            @Override public void onError(WebSocket conn, Exception ex) { }

            @Override public void onStart() { ports.add(getPort()); }
        };
        signalling.start();
    }

    @After
    public void stopSignalling() throws Exception {
        // Waits up to 1000 ms for the server to close.
        signalling.stop(1000);
    }

    /**
     * The token has three colon-separated parts: ak, sign, and the Base64 of a JSON object with
     * appId, roomName, userId and signalingurl2. The engine connects to the url in that last
     * field.
     */
    static String roomToken(String signalingUrl) {
        String access = "{\"appId\":\"app1\",\"roomName\":\"room1\",\"userId\":\"u1\",\"signalingurl2\":\"" + signalingUrl + "\"}";
        return "ak:sign:" + Base64.getEncoder().encodeToString(access.getBytes(StandardCharsets.UTF_8));
    }

    /** A listener that records its callbacks: room states as they are, other calls by name. */
    static <T> T recorder(Class<T> type, List<Object> events) {
        // Returns null for every call, which suits void callbacks; a method returning a primitive
        // would fail on unboxing.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // onRoomStateChanged records its first argument, the state itself, and every other
            // callback records its method name.
            events.add(method.getName().equals("onRoomStateChanged") ? args[0] : method.getName());
            return null;
        }));
    }

    /**
     * Keeps only the recorded room states, in the order they arrived.
     */
    static List<QNRoomState> states(List<Object> events) {
        List<QNRoomState> states = new ArrayList<>();
        for (Object event : events) {
            if (event instanceof QNRoomState) {
                states.add((QNRoomState) event);
            }
        }
        return states;
    }

    @Test
    public void engineJoinsTheSignallingUrlOfItsTokenAndRunsTheCallScreenCalls() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QNRTCEnv.setLogLevel(QNLogLevel.INFO);
        QNRTCEnv.init(context);
        QNRTCEngine engine = QNRTCEngine.createEngine(context, new QNRTCSetting()
                .setCameraID(QNRTCSetting.CAMERA_FACING_ID.FRONT)
                .setVideoPreviewFormat(new QNVideoFormat(640, 480, 15)));
        List<Object> events = new CopyOnWriteArrayList<>();
        engine.setEventListener(recorder(QNRTCEngineEventListener.class, events));
        engine.setCaptureVideoCallBack(recorder(QNCaptureVideoCallback.class, events));
        engine.setDefaultAudioRouteToSpeakerphone(true);
        QNTrackInfo audio = engine.createTrackInfoBuilder().setSourceType(QNSourceType.AUDIO).setMaster(true).create();
        QNTrackInfo video = engine.createTrackInfoBuilder().setSourceType(QNSourceType.VIDEO_CAMERA)
                .setBitrate(600 * 1000).setMaster(true).create();
        assertNotNull(audio);
        assertEquals(QNTrackKind.VIDEO, video.getTrackKind());
        engine.setRenderWindow(video, new QNSurfaceView(context));
        engine.setAudioVolumeCallback(audio, (track, volume) -> { });
        engine.setBeauty(new QNBeautySetting(0.5f, 0.5f, 0.5f));
        // Capture has started by this point, before any room is joined.
        assertTrue(events.contains("onCaptureStarted"));

        // If no port arrives within 5 seconds, poll returns null and the url ends in "null".
        String url = "ws://127.0.0.1:" + ports.poll(5, TimeUnit.SECONDS);
        engine.joinRoom(roomToken(url));

        String auth = frames.poll(10, TimeUnit.SECONDS);
        assertNotNull("no frame reached " + url, auth);
        // Frames have the form name=JSON, and the body starts after the first '='.
        JSONObject authBody = new JSONObject(auth.substring(auth.indexOf('=') + 1));
        assertTrue(auth.startsWith("auth="));
        // The engine rearranges the room token's parts: for ak:sign:X it sends ak.X.sign as its
        // auth token.
        assertEquals("ak." + roomToken(url).split(":")[2] + ".sign", authBody.getString("token"));
        // Polls up to 100 times, 100 ms apart, then idles the main looper so posted state
        // callbacks are delivered before the states are compared.
        for (int i = 0; i < 100 && engine.getRoomState() != QNRoomState.CONNECTED; i++) {
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two states, CONNECTING then CONNECTED, with none repeated.
        assertEquals(Arrays.asList(QNRoomState.CONNECTING, QNRoomState.CONNECTED), states(events));

        engine.publishTracks(Arrays.asList(audio, video));
        engine.enableStatistics();
        engine.setSpeakerphoneOn(false);
        engine.muteLocalAudio(true);
        engine.muteLocalVideo(true);
        engine.switchCamera(recorder(QNCameraSwitchResultCallback.class, events));
        // The switch result must already be recorded when switchCamera returns.
        assertTrue(events.contains("onCameraSwitchDone"));
        engine.leaveRoom();
        // After leaving, a packet callback is still set on the destroyed audio track before the
        // engine itself is destroyed.
        engine.destroyTrack(audio);
        engine.setLocalAudioPacketCallback(audio, new QNLocalAudioPacketCallback() { });
        engine.destroy();
    }

    @Test
    public void aDisconnectFromTheServerClosesTheAuthorizedSocket() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QNRTCEnv.init(context);
        QNRTCEngine engine = QNRTCEngine.createEngine(context, new QNRTCSetting());
        List<Object> events = new CopyOnWriteArrayList<>();
        engine.setEventListener(recorder(QNRTCEngineEventListener.class, events));
        engine.joinRoom(roomToken("ws://127.0.0.1:" + ports.poll(5, TimeUnit.SECONDS)));
        // CONNECTED follows the auth answer; by then the opened queue holds the server's side of
        // the engine's socket.
        assertTrue(waitFor(() -> engine.getRoomState() == QNRoomState.CONNECTED));
        WebSocket socket = opened.poll(5, TimeUnit.SECONDS);

        // A disconnect frame naming u1, the token's own user, must report the kick and make the
        // engine close its socket, which shows up as the same connection in the closed queue.
        socket.send("disconnect={\"code\":10006,\"kickedid\":\"u1\"}");
        assertTrue(waitFor(() -> events.contains("onKickedOut")));
        assertEquals(socket, closed.poll(5, TimeUnit.SECONDS));
        engine.destroy();
    }

    @Test
    public void aWideWatermarkKeepsItsAspectInASmallerView() {
        // A 400x100 bitmap fitted into 200x200 is scaled by min(200/400, 200/100) = 0.5, giving
        // 200x50 and keeping the 4:1 aspect.
        QNVideoWaterMark mark = new QNVideoWaterMark(RuntimeEnvironment.getApplication())
                .setResourceBitmap(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        Bitmap fitted = mark.getWatermarkBitmap(200, 200);
        assertEquals(Arrays.asList(200, 50), Arrays.asList(fitted.getWidth(), fitted.getHeight()));
    }

    @Test
    public void aStillImageSetTwiceIsSentAtTheFrameRateOnce() {
        VideoTrackImageReplacer replacer = new VideoTrackImageReplacer(new Handler(Looper.getMainLooper()));
        // A local list that shadows the field of the same name.
        List<Object> frames = new ArrayList<>();
        replacer.postObserver(frames::add);
        replacer.setFrameRate(10);
        QNImage image = new QNImage(RuntimeEnvironment.getApplication())
                .setResourceBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)).setImageSize(64, 48);
        // Setting the same image twice must not double the schedule: at 10 fps, 1000 ms of looper
        // time yields 10 frames, not 20.
        replacer.setImage(image);
        replacer.setImage(image);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(10, frames.size());
        replacer.setImage(null);
    }

    /**
     * Up to 200 rounds of idling the main looper and sleeping 50 ms, about 10 seconds in all; the
     * final check decides the result.
     */
    static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** Joins [room] as [userId] with a token of the signalling stand-in, and publishes audio and video once connected. */
    static QNRTCEngine joinAndPublish(ApiServer api, String room, String userId, List<Object> events) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        QNRTCEngine engine = QNRTCEngine.createEngine(context, new QNRTCSetting());
        engine.setEventListener(recorder(QNRTCEngineEventListener.class, events));
        QNTrackInfo audio = engine.createTrackInfoBuilder().setSourceType(QNSourceType.AUDIO).setMaster(true).create();
        QNTrackInfo video = engine.createTrackInfoBuilder().setSourceType(QNSourceType.VIDEO_CAMERA).setMaster(true).create();
        // The token comes from ApiServer, so its signalling accepts it.
        engine.joinRoom(api.calls.roomToken(room, userId));
        assertTrue(userId + " joins", waitFor(() -> engine.getRoomState() == QNRoomState.CONNECTED));
        engine.publishTracks(Arrays.asList(audio, video));
        assertTrue(userId + " publishes", waitFor(() -> events.contains("onLocalPublished")));
        return engine;
    }

    @Test
    public void twoEnginesInARoomSubscribeToEachOthersTracksAndSeeTheOtherLeave() throws Exception {
        ApiServer api = new ApiServer(0);
        try {
            QNRTCEnv.init(RuntimeEnvironment.getApplication());
            List<Object> alice = new CopyOnWriteArrayList<>();
            List<Object> bob = new CopyOnWriteArrayList<>();
            QNRTCEngine first = joinAndPublish(api, "room2", "alice", alice);
            QNRTCEngine second = joinAndPublish(api, "room2", "bob", bob);
            // Each user subscribes to the other's tracks once both have published.
            assertTrue(waitFor(() -> alice.contains("onSubscribed") && bob.contains("onSubscribed")));
            assertTrue(alice.contains("onRemoteUserJoined") && alice.contains("onRemotePublished"));
            // The signalling side lists two published track ids for each user, one per created
            // track.
            assertEquals(2, api.calls.signalling.room("room2").get("alice").size());
            assertEquals(2, api.calls.signalling.room("room2").get("bob").size());

            List<String> bobsTracks = api.calls.signalling.room("room2").get("bob");
            second.leaveRoom();
            assertTrue(waitFor(() -> alice.contains("onRemoteUserLeft")));
            assertTrue(alice.contains("onRemoteUnpublished"));
            // After bob leaves, alice is the only user left in the room.
            assertEquals(Arrays.asList("alice"), new ArrayList<>(api.calls.signalling.room("room2").keySet()));
            // Callbacks for the tracks of a user who left are skipped.
            for (String trackId : bobsTracks) {
                // Each of bob's former track ids is wrapped in an audio RemoteTrackInfo only to
                // register callbacks on a track that no longer exists.
                RemoteTrackInfo gone = new RemoteTrackInfo();
                gone.setTrackId(trackId);
                gone.setKind(QNTrackKind.AUDIO);
                first.setAudioVolumeCallback(gone, (track, volume) -> { });
                first.setRemoteAudioPacketCallback(gone, new QNRemoteAudioPacketCallback() { });
            }
            // A reconnect's auth answer that lists only one of her own published tracks: her room goes on serving.
            RtcRoom room = ((RtcEngineImpl) first).room;
            // Feeds the room an AUTH response directly, as if from a reconnect, with code 0 and a
            // tracks list holding only alice's first track.
            room.onResponse(SignalType.AUTH, new OperationResult(0, null), new JSONObject().put("rtpcaps", "{}")
                    .put("tracks", new JSONArray().put(new JSONObject().put("playerid", "alice")
                            .put("trackid", api.calls.signalling.room("room2").get("alice").get(0)))));
            // A task posted to the room's handler that runs within 5 seconds shows the handler
            // still serves work after that response.
            CountDownLatch served = new CountDownLatch(1);
            room.handler.post(served::countDown);
            assertTrue(served.await(5, TimeUnit.SECONDS));
            first.leaveRoom();
            first.destroy();
            second.destroy();
        } finally {
            api.stop();
        }
    }

    @Test
    public void signallingRefusesATokenItDidNotSign() throws Exception {
        ApiServer api = new ApiServer(0);
        try {
            Context context = RuntimeEnvironment.getApplication();
            QNRTCEnv.init(context);
            // ApiServer's token splits into three parts. The middle part is replaced by "forged"
            // below, so the signature no longer matches.
            String[] parts = api.calls.roomToken("room3", "mallory").split(":");
            QNRTCEngine engine = QNRTCEngine.createEngine(context, new QNRTCSetting());
            List<Object> events = new CopyOnWriteArrayList<>();
            engine.setEventListener(recorder(QNRTCEngineEventListener.class, events));
            engine.joinRoom(parts[0] + ":forged:" + parts[2]);
            assertTrue(waitFor(() -> events.contains("onError")));
            // The refused user never appears in the room.
            assertTrue(api.calls.signalling.room("room3").isEmpty());
            assertTrue(engine.getRoomState() != QNRoomState.CONNECTED);
            engine.destroy();
        } finally {
            api.stop();
        }
    }
}
