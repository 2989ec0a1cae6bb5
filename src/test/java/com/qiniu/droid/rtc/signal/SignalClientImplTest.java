/*
 * Drives SignalClientImpl with a listener that records only errors. Every error, response and
 * notification the tests observe goes onto one blocking queue, which next polls for up to three
 * seconds. connect reads the signalling URL from the Base64 JSON middle part of a dot-separated
 * token, or reports error 20110. Requests get an rpcid written into their JSON. An incoming
 * "type=json" message is routed by that rpcid to its callback, or by type to listeners.
 */
package com.qiniu.droid.rtc.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qiniu.droid.rtc.engine.OperationResult;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SignalClientImplTest {
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final SignalClientImpl client = new SignalClientImpl(true, new SignalEventListener() {
        @Override public void onConnected() { }

        @Override public void onClosed(int code, String reason) { }

        @Override public void onReconnecting(int code, String reason) { }

        @Override public void onError(OperationResult result) { events.add(result); }
    });

    @After
    public void destroy() {
        client.destroy();
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private Object next() throws InterruptedException {
        return events.poll(3, TimeUnit.SECONDS);
    }

    @Test
    public void accessTokenNamesTheSignallingUrlInItsMiddlePart() throws Exception {
        client.connect("ak." + b64("{\"signalingurl2\":\"ws://127.0.0.1:9/signal\"}") + ".sign");
        // Waits up to 30 × 100 ms for the URL to be set.
        for (int i = 0; i < 30 && client.signalingUrl == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("ws://127.0.0.1:9/signal", client.signalingUrl);
        // A well-formed token causes no error event within 200 ms.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void malformedAccessTokensAreRejectedWith20110() throws Exception {
        // A token that does not have three dot-separated parts fails with 20110.
        client.connect("only.two");
        assertEquals(20110, ((OperationResult) next()).getErrorCode());
        // Three parts whose middle does not decode to JSON also fail with 20110 and leave the URL
        // unset.
        client.connect("ak." + b64("not json") + ".sign");
        assertEquals(20110, ((OperationResult) next()).getErrorCode());
        assertNull(client.signalingUrl);
    }

    @Test
    public void responsesReachTheirRequestByRpcIdAndNotifiesReachListeners() throws Exception {
        client.connect("ak." + b64("{}") + ".sign");
        client.addListener(Collections.singleton(SignalType.ON_PLAYER_IN), (type, message) -> events.add(message));
        JSONObject request = new JSONObject();
        // The first request has no timeout argument; the second is given 1000 ms.
        client.sendMessage(SignalType.AUTH, request, (type, result, payload) -> events.add(type + " " + result.getErrorCode()));
        client.sendMessage(SignalType.PUB_PC, new JSONObject(), (type, result, payload) -> events.add(type + " " + result.getErrorCode()), 1000);
        // sendMessage stamps an rpcid into the request object; the reply below needs it, so this
        // waits up to 3 s.
        for (int i = 0; i < 30 && !request.has("rpcid"); i++) {
            Thread.sleep(100);
        }

        // A reply is the wire name, "=", then JSON whose rpcid selects the pending AUTH request;
        // its code 0 reaches the callback.
        client.onSocketMessage("auth-res={\"rpcid\":\"" + request.getString("rpcid") + "\",\"code\":0}");
        assertEquals("AUTH 0", next());
        // Moving the Robolectric clock 2 s, past the 1000 ms timeout, makes the pending PUB_PC
        // request fail with 20102.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertEquals("PUB_PC 20102", next());
        // Only the first "=" splits type from body, so the "=" inside the playerid value survives.
        client.onSocketMessage("on-player-in={\"playerid\":\"a=b\"}");
        assertEquals("a=b", ((JSONObject) next()).getString("playerid"));
        // An unknown type and a message without "=" are dropped, with no callback or error within
        // 300 ms.
        client.onSocketMessage("no-such-type={}");
        client.onSocketMessage("garbage");
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }
}
