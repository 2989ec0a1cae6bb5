/*
 * Matches signaling responses to outstanding requests and fans out other messages to listeners.
 * sendRequest tags each request with an rpc id, stores it in pendingRequests and schedules a
 * timeout on a private handler thread; dispatchMessage cancels that timeout and answers the
 * callback when a message carries a matching rpc id, and otherwise hands the message to every
 * listener registered for its type. Messages whose type is in timeoutMockTypes are dropped on
 * arrival, so their requests end by timeout. release quits the handler thread's looper, after
 * which queued timeouts no longer run.
 */
package com.qiniu.droid.rtc.signal;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.qiniu.droid.rtc.engine.OperationResult;
import com.qiniu.droid.rtc.util.DeviceUtils;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.webrtc.Logging;

public class SignalDispatcher {

    public Handler handler;
    public final SignalEventListener listener;
    public Set<SignalType> timeoutMockTypes;

    // Reports a timeout to the callback if no response with the same rpc id arrives in time.
    public class PendingRequest implements Runnable {

        public SignalType type;
        public JSONObject body;
        public SignalListener callback;

        public String rpcId;

        public String getRpcId() {
            return rpcId;
        }

        public PendingRequest(SignalType type, JSONObject body, SignalListener callback) {
            this.type = type;
            this.body = body;
            this.callback = callback;

            // Reuses a caller-supplied rpcid; only when it is absent or empty is one generated as
            // "android-" plus a random long and written into the body, so the outgoing JSON and
            // the map key agree.
            this.rpcId = body.optString("rpcid");
            if (TextUtils.isEmpty(rpcId)) {
                rpcId = "android-" + DeviceUtils.randomAbsLong();
                JsonUtils.putString(this.body, "rpcid", rpcId);
            }

        }

        public SignalType getType() {
            return type;
        }

        /**
         * Runs on the handler thread once the delay passes; reports code 20102 with a null message
         * body, then drops the entry so a late response with this rpc id falls through to type
         * listeners or the no-handler log.
         */
        @Override
        public void run() {
            String message = "signal " + type.getValue() + " timeout";
            Logging.d("RTCSignalClient-MP", message);
            OperationResult result = new OperationResult(20102, message);
            if (null != callback) {
                callback.onResponse(type, result, null);
            }
            pendingRequests.remove(rpcId);
        }
    }

    public static class ListenerSet extends HashSet<SignalNotifyListener> {

        private ListenerSet() {
        }
    }

    /**
     * Notify listeners per signal type; one listener may be registered under several types.
     */
    public Map<SignalType, ListenerSet> listeners = new HashMap<>();

    /**
     * Outstanding requests keyed by rpc id; an entry leaves the map on a matching response, on its
     * own timeout, or through clearPendingRequests.
     */
    public Map<String, PendingRequest> pendingRequests = new HashMap<>();


    public SignalDispatcher(SignalEventListener listener, Set<SignalType> timeoutMockTypes) {
        // A dedicated thread runs the timeout callbacks, independent of the thread that sends
        // requests.
        HandlerThread handlerTh = new HandlerThread("RTCSignalClient-MP");
        handlerTh.start();
        this.handler = new Handler(handlerTh.getLooper());

        this.listener = listener;
        this.timeoutMockTypes = timeoutMockTypes;
    }

    public void release() {
        handler.getLooper().quit();
    }

    public void sendRequest(SignalType type, JSONObject request, SignalListener callback, long timeout) {

        PendingRequest pendingRequest = new PendingRequest(type, request, callback);
        // The timeout is in milliseconds, as Handler.postDelayed takes it.
        handler.postDelayed(pendingRequest, timeout);

        pendingRequests.put(pendingRequest.getRpcId(), pendingRequest);
    }

    public void dispatchMessage(SignalType type, JSONObject message) {
        String rpcId = message.optString("rpcid");
        // Checked before the rpc id lookup, so a mocked type never cancels its timeout and the
        // request is answered by run as if no response came.
        if (timeoutMockTypes.contains(type)) {
            Logging.w("RTCSignalClient-MP", "skip for timeOutMock test. only happen in unit test. " + type.getValue());
            return;
        }

        // Responses take precedence: a message with a known rpc id goes only to its request
        // callback, never to the type listeners.
        if (!TextUtils.isEmpty(rpcId) && pendingRequests.containsKey(rpcId)) {
            PendingRequest pendingRequest = pendingRequests.get(rpcId);
            // Cancelling the scheduled run first keeps an answered request from also being
            // reported as a timeout.
            handler.removeCallbacks(pendingRequest);
            pendingRequests.remove(rpcId);

            // A missing code reads as 0 and a missing error as an empty string, per JSONObject opt
            // semantics.
            int errCode = message.optInt("code");
            String errMsg = message.optString("error");
            OperationResult result = new OperationResult(errCode, errMsg);
            if (null != pendingRequest.callback) {
                pendingRequest.callback.onResponse(pendingRequest.getType(), result, message);
            }
        } else if (listeners.containsKey(type)) {
            Iterator<SignalNotifyListener> iterator = listeners.get(type).iterator();
            while (iterator.hasNext()) {
                SignalNotifyListener listener = iterator.next();
                listener.onNotify(type, message);
            }
        } else {
            Logging.w("RTCSignalClient-MP", "no message handler.");
        }
    }

    /**
     * Creates a type's set on first use; adding the same listener twice for a type keeps one entry
     * because ListenerSet is a HashSet.
     */
    public void addListener(Set<SignalType> types, SignalNotifyListener signalListener) {
        for (SignalType type : types) {
            ListenerSet listenerSet = listeners.get(type);
            if (listenerSet == null) {
                listenerSet = new ListenerSet();
                listeners.put(type, listenerSet);
            }
            listenerSet.add(signalListener);
        }
    }

    /**
     * Empty sets stay in the map, so listeners.containsKey can still be true with no one left to
     * notify, and such messages are dropped without the no-handler log.
     */
    public void removeListener(SignalNotifyListener signalListener) {
        for (ListenerSet listenerSet : listeners.values()) {
            listenerSet.remove(signalListener);
        }
    }

    /**
     * Cancels every scheduled timeout, so no callback fires for the requests cleared here.
     */
    public void clearPendingRequests() {

        Logging.d("RTCSignalClient-MP", "clearTimeoutChecker()");

        for (PendingRequest pendingRequest : pendingRequests.values()) {
            handler.removeCallbacks(pendingRequest);
        }

        pendingRequests.clear();
    }
}
