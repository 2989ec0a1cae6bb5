/*
 * Manages one signaling WebSocket connection. It reads the signaling URL from the middle segment
 * of a dot-separated access token, opens the channel, and exchanges text frames of the form
 * "type=json". Public calls and socket callbacks are reposted to a single HandlerThread, so the
 * socket and the dispatcher are used from that thread, while the volatile closed and autoReconnect
 * flags are also read on caller threads. Outgoing requests are registered with SignalDispatcher
 * before their frame is written, so replies and timeouts can be matched. Incoming frames are
 * answered (pings) or acted on (auth, remote disconnect) and then handed to the dispatcher;
 * connect must run before sends, and closing drops sends until connect runs again.
 */
package com.qiniu.droid.rtc.signal;

import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.engine.OperationResult;
import com.qiniu.droid.rtc.event.QosManager;
import com.qiniu.droid.rtc.util.DeviceUtils;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.room.ChannelListener;
import com.qiniu.droid.rtc.room.WebSocketChannel;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

public class SignalClientImpl implements ChannelListener, SignalClient {
  private static final String TAG = "RTCSignalClient";
  /**
   * All three flags resolve to false: LOG_ALL_MSG keeps PING and PONG frames out of the log,
   * LOG_MSG_VALUE hides incoming bodies and DEFAULT_LOG_MSG hides outgoing ones.
   */
  public static final Boolean DEFAULT_LOG_MSG = false;
  public static final Boolean LOG_MSG_VALUE = DEFAULT_LOG_MSG;
  public static final Boolean LOG_ALL_MSG = LOG_MSG_VALUE;
  private static final String KEY_CODE = "code";
  private static final String KEY_ERROR = "error";
  private static final int UNKNOWN_CODE = 0;
  /**
   * JSON key read from the decoded middle segment of the token to fill signalingUrl.
   */
  private static final String TOKEN_SIGNAL_SERVER = "signalingurl2";

  public String signalingUrl;
  public String accessToken;
  /**
   * Created lazily by establishConnection and reused by later reconnects; it stays null in mock
   * tests, where sends only log.
   */
  public WebSocketChannel webSocket;
  public final Handler handler;
  public final SignalEventListener listener;
  public final SignalDispatcher requestManager;

  /**
   * Set by a local or a remote close and cleared only by connect; once set, sends are dropped and
   * scheduled reconnects do nothing.
   */
  public volatile boolean closed;
  public volatile boolean autoReconnect;

  // for unit test.
  public boolean mockTest = false;
  /**
   * The same set instance is handed to SignalDispatcher in the constructor, so test code that
   * fills it changes what both objects see.
   */
  public Set<SignalType> skipMessages = new HashSet<>();

  public SignalClientImpl(SignalEventListener eventsListener) {
    this(false, eventsListener);
  }

  public SignalClientImpl(boolean mockTest, SignalEventListener eventsListener) {
    this.mockTest = mockTest;

    listener = eventsListener;

    // The thread starts here and its looper is quit only in destroy, so each instance owns one
    // live thread until then.
    HandlerThread handlerThread = new HandlerThread(TAG);
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());

    requestManager = new SignalDispatcher(listener, skipMessages);

    closed = false;
    autoReconnect = true;
  }

  /**
   * CONNECTED and AUTHORIZED both count, so reconnect skips a new connect once the socket is at
   * least open.
   */
  private boolean isConnected() {
    return !closed && webSocket != null && (webSocket.getState() == WebSocketChannel.ConnectionState.CONNECTED
        || webSocket.getState() == WebSocketChannel.ConnectionState.AUTHORIZED);
  }

  private void establishConnection() {
    Logging.d(TAG, "establishConnection()");
    if (webSocket == null) {
      webSocket = new WebSocketChannel(handler, this);
    }
    // false asks for a full connect; only reconnect after close code 8 passes true.
    webSocket.connect(signalingUrl, false);
  }

  @Override
  public void connect(String token) {
    Logging.d(TAG, "connect()");
    this.accessToken = token;

    // The flags are reset on the caller thread so that sends issued right after connect already
    // pass the closed check.
    closed = false;
    autoReconnect = true;

    handler.post(this::connectInternal);
  }

  @Override
  public void disconnect(boolean reconnect) {
    if (closed) {
      return;
    }
    autoReconnect = reconnect;

    Logging.d(TAG, "disconnect()");
    CountDownLatch done = new CountDownLatch(1);
    // Dropping every queued task (sends, delayed reconnects, socket events) lets the close run
    // next instead of after a backlog.
    handler.removeCallbacksAndMessages(null);
    handler.post(() -> closeAndSignal(done));
    try {
      // Blocks the caller until the handler thread has run the close; on interruption it returns
      // without waiting.
      done.await();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Closes through disconnect(true), which blocks, then quits the looper so later posts are not
   * run, then releases the dispatcher.
   */
  public void destroy() {
    Logging.d(TAG, "destroy()");
    closeConnection();
    handler.getLooper().quit();
    requestManager.release();
  }

  @Override
  public boolean isAuthorized() {
    return !closed && webSocket != null && webSocket.getState() == WebSocketChannel.ConnectionState.AUTHORIZED;
  }

  private void notifyOpen() {
    if (listener != null) {
      listener.onConnected();
    }
  }

  private void closeAndSignal(CountDownLatch done) {
    closeConnectionInternal();
    done.countDown();
  }

  /**
   * A bad token is reported through onError and no socket is opened.
   */
  private void connectInternal() {
    OperationResult result = parseAccessToken();
    if (result.getErrorCode() != 0) {
      reportResult(result);
      return;
    }
    Logging.d(TAG, "connect to vdn : " + signalingUrl);

    if (!mockTest) {
      establishConnection();
    } else {
      Logging.d(TAG, "skip connection for mock test!");
    }
  }

  /**
   * For example "a.b.c" splits into three parts and passes, while "a.b" and "a.b." both give two
   * parts, since split drops trailing empty strings, and fail with 20110.
   */
  private OperationResult parseAccessToken() {
    if (accessToken == null) {
      Logging.e(TAG, "parseAccessToken error: accessToken is null!");
      return new OperationResult(20110, "parseAccessToken error: accessToken is null!");
    }

    String[] accessVPSSplit = accessToken.split("\\.");
    if (accessVPSSplit.length != 3) {
      Logging.e(TAG, "parseAccessToken error: accessToken does not match the rules that have been agreed!");
      return new OperationResult(20110,
        "parseAccessToken error: accessToken does not match the rules that have been agreed!");
    }

    String vpsInfo = DeviceUtils.decodeBase64(accessVPSSplit[1]);
    if (vpsInfo == null) {
      Logging.e(TAG, "parseAccessToken error: accessToken contain illegal characters!");
      return new OperationResult(20110,
        "parseAccessToken error: accessToken contain illegal characters!");
    }

    try {
      JSONObject accessVPSJson = new JSONObject(vpsInfo);
      // optString does not throw on a missing key, so only malformed JSON reaches the catch.
      signalingUrl = accessVPSJson.optString(TOKEN_SIGNAL_SERVER);
    } catch (JSONException e) {
      String error = "parseAccessToken error: " + e.getMessage();
      Logging.e(TAG, error);
      return new OperationResult(20110, error);
    }

    return new OperationResult(0, null);
  }

  private void closeConnectionInternal() {
    Logging.d(TAG, "closeConnectionInternal()");
    if (closed) {
      return;
    }
    // closed is set before the socket closes, so the later onSocketClosed is handled as a local
    // close and does not reconnect.
    closed = true;

    if (webSocket == null) {
      return;
    }

    JSONObject data = new JSONObject();
    JsonUtils.put(data, KEY_CODE, UNKNOWN_CODE);
    JsonUtils.put(data, KEY_ERROR, "0");
    // The peer is told about the close with a DISCONNECT frame carrying code 0 before the channel
    // shuts.
    String msg = buildMessage(SignalType.DISCONNECT.getValue(), data);

    webSocket.sendAndDisconnect(msg, false);
  }

  /**
   * Called when the server sends DISCONNECT with a nonzero code; marking closed stops
   * auto-reconnect, and no frame is sent back.
   */
  private void onRemoteCloseInternal() {
    Logging.d(TAG, "onRemoveCloseInternal()");
    if (closed) {
      return;
    }
    closed = true;

    if (webSocket == null) {
      return;
    }
    webSocket.disconnect();
  }

  @Override
  public void setAutoReconnect(boolean autoReconnect) {
    this.autoReconnect = autoReconnect;
  }

  @Override
  public void closeConnection() {
    disconnect(true);
  }

  private void processMessage(String data) {
    // Only the first '=' splits the frame, so the JSON value may contain '='; "x={\"code\":1}"
    // gives type "x" and value {"code":1}, while a frame with no '=' or one starting with it is
    // dropped.
    int indexOfEqual = data.indexOf("=");
    if (indexOfEqual <= 0) {
      // wrong message format, ignore.
      Logging.e(TAG, "vdn msg is error!");
      return;
    }
    String msgType = data.substring(0, indexOfEqual);
    String msgValue = data.substring(indexOfEqual + 1);

    SignalType type = SignalType.fromValue(msgType);
    if (type == null) {
      Logging.i(TAG, "unknown msg type: " + msgType);
      return;
    }
    if (type != SignalType.SEND_QOS_MESSAGE_RES && (LOG_ALL_MSG || type != SignalType.PING)) {
      Logging.d(TAG, "WSS->C: msg type = " + msgType + (LOG_MSG_VALUE ? ", value = " + msgValue : ""));
    }
    // Pings are answered before any JSON parsing and are not passed to the dispatcher.
    if (type == SignalType.PING) {
      sendPong();
      return;
    }
    try {
      JSONObject body = new JSONObject(msgValue);
      // optInt yields 0 when "code" is absent, so a reply without a code counts as success.
      int code = body.optInt(KEY_CODE);

      if (type == SignalType.AUTH_RES) {
        if (code == 0 && webSocket != null) {
          // The socket is marked authorized before dispatch, so listeners handling AUTH_RES
          // already see isAuthorized() true.
          webSocket.authorize();
        }
      } else if (type == SignalType.DISCONNECT && code != 0) {
        // remote disconnect with an error code.
        onRemoteCloseInternal();
      }

      // Every parsed type, AUTH_RES and DISCONNECT included, still reaches the dispatcher.
      requestManager.dispatchMessage(type, body);
    } catch (JSONException e) {
      Logging.e(TAG, "processMessage error: " + e.getMessage());
    }
  }

  private void sendPong() {
    sendNotify(SignalType.PONG, new JSONObject());
  }

  @Override
  public void sendMessage(SignalType type, JSONObject data, SignalListener callback) {
    // Default request timeout of 5000 ms.
    sendMessage(type, data, callback, 5 * 1000);
  }

  @Override
  public void sendNotify(SignalType type, JSONObject data) {
    if (closed) {
      Logging.d(TAG, "websocket closed, skip send message " + type.getValue());
      return;
    }
    // The closed check is repeated on the handler, because a close can run between this post and
    // its execution.
    handler.post(() -> sendNotifyOnHandler(type, data));
  }

  @Override
  public void sendMessage(SignalType type, JSONObject data, SignalListener callback, long timeout) {
    if (closed) {
      Logging.d(TAG, "websocket closed, skip send message " + type.getValue());
      return;
    }
    handler.post(() -> sendMessageOnHandler(type, data, callback, timeout));
  }

  @Override
  public void addListener(Set<SignalType> msgTypes, SignalNotifyListener listener) {
    handler.post(() -> addListenerInternal(msgTypes, listener));
  }

  @Override
  public void removeListener(SignalNotifyListener listener) {
    handler.post(() -> removeListenerInternal(listener));
  }

  private void sendNotifyOnHandler(SignalType type, JSONObject data) {
    sendNotifyInternal(type, data);
  }

  private void sendNotifyInternal(SignalType type, JSONObject data) {
    if (closed) {
      Logging.e(TAG, "sendNotify, Error: Closed!");
      return;
    }

    if (!mockTest && webSocket == null) {
      Logging.e(TAG, "sendNotify, Error: WebSocket is null!");
      return;
    }

    sendRaw(type, buildMessage(type.getValue(), data));
  }

  private void sendMessageOnHandler(SignalType type, JSONObject data, SignalListener callback, long timeout) {
    sendMessageInternal(type, data, callback, timeout);
  }

  private void sendMessageInternal(SignalType type, JSONObject data, SignalListener callback, long timeout) {
    if (closed) {
      Logging.e(TAG, "sendMessage, Error: Closed!");
      return;
    }

    if (!mockTest && webSocket == null) {
      Logging.e(TAG, "sendMessage, Error: WebSocket is null!");
      return;
    }

    // The request is registered before the frame goes out, so a fast reply finds its pending entry
    // and the timeout is already running.
    requestManager.sendRequest(type, data, callback, timeout);
    sendRaw(type, buildMessage(type.getValue(), data));
  }

  private void addListenerInternal(Set<SignalType> msgTypes, SignalNotifyListener listener) {
    requestManager.addListener(msgTypes, listener);
  }

  private void removeListenerInternal(SignalNotifyListener listener) {
    requestManager.removeListener(listener);
  }

  @Override
  public void onSocketMessage(String message) {
    handler.post(() -> handleSocketMessage(message));
  }

  private void handleSocketMessage(String message) {
    processMessage(message);
  }

  private void handleSocketError(String msg) {
    reportResult(new OperationResult(20100, "WebSocket error: " + msg));
    // report websocket error.
    QosManager.getInstance().reportWebsocketError(msg);
  }

  @Override
  public void onSocketOpen() {
    Logging.d(TAG, "WebSocket open");
    handler.post(this::notifyOpen);
  }

  @Override
  public void onSocketClosed(int code, String reason) {
    Logging.w(TAG, "WebSocket closed, code: " + code + " ," + "reason: " + reason);
    handler.post(() -> handleSocketClosed(code, reason));
  }

  private void handleSocketClosed(int code, String reason) {
    // Pending requests are cleared on every close. An unexpected close schedules a reconnect; a
    // local close reports onClosed only while autoReconnect is set, so disconnect(false)
    // stays silent.
    requestManager.clearPendingRequests();
    // closed is still false only when the socket closed without a local or remote disconnect.
    if (!closed) {
      scheduleAutoReConnect(code, reason);
    } else if (autoReconnect) {
      if (listener != null) {
        listener.onClosed(code, reason);
      }
    }
  }

  // close code 8 reconnects skipping verification and is not reported as a disconnect.
  private void scheduleAutoReConnect(int code, String reason) {
    Logging.d(TAG, "scheduleAutoReConnecting(), skip verification " + (code == 8));
    // Waits 1000 ms; reconnect checks closed and isConnected again because either may change in
    // that time.
    handler.postDelayed(() -> reconnect(code, reason), 1 * 1000);
  }

  private void reconnect(int code, String reason) {
    if (closed) {
      return;
    }
    if (isConnected()) {
      return;
    }

    // re-connect to websocket
    if (webSocket != null) {
      // The same channel object is reconnected, keeping the signalingUrl parsed on the last
      // connect.
      webSocket.connect(signalingUrl, code == 8);
    } else {
      Logging.w(TAG, "auto reconnect error. expect happened in MockTest, if not, please check!!!");
    }

    if (listener != null && code != 8) {
      listener.onReconnecting(code, reason);
    }
  }

  @Override
  public void onSocketError(String error) {
    Logging.e(TAG, "WebSocket error\uff1a " + error);
    handler.post(() -> handleSocketError(error));
  }

  /**
   * Routes both token errors and socket errors to onError on the handler thread.
   */
  private void reportResult(OperationResult result) {
    if (listener != null) {
      listener.onError(result);
    }
  }

  /**
   * Types in skipMessages, a set shared with SignalDispatcher, are never written, which allows
   * timeouts to be tested.
   */
  private void sendRaw(SignalType type, String msg) {
    // Skipped frames are never written, yet sendMessageInternal has already registered the
    // request, so its timeout fires in the test.
    if (skipMessages.contains(type)) {
      Logging.w(TAG, "skip for timeOutMock test. only happen in unit test. " + type.getValue());
      return;
    }

    if (type != SignalType.SEND_QOS_MESSAGE && (LOG_ALL_MSG || type != SignalType.PONG)) {
      Logging.d(TAG, "C->WSS: " + type.getValue() + (DEFAULT_LOG_MSG ? ", msg: " + msg : ""));
    }

    if (webSocket != null) {
      if (type == SignalType.AUTH) {
        webSocket.write(msg);
      } else {
        webSocket.send(msg);
      }
    } else {
      Logging.e(TAG, "send msg without webSocketChannel ready. only happen in unit test.");
    }
  }

  /**
   * Builds "type=json", the format processMessage splits at the first '='.
   */
  private String buildMessage(String type, JSONObject data) {
    return type + "=" + data.toString();
  }
}
