/*
 * Wraps a java-websocket client and reposts its callbacks onto a Handler's looper thread, where
 * the connection state changes and all listener calls happen. The state moves from NEW to
 * CONNECTED on open, then to AUTHORIZED when authorize() is called, and ends in CLOSED or ERROR.
 * Messages sent before authorization are queued and flushed in order by authorize(). connect,
 * send, disconnect and sendAndDisconnect must run on the handler's thread. A closed flag guarded
 * by closeLock lets only the first close through to the listener and lets sendAndDisconnect wait
 * briefly for that close.
 */
package com.qiniu.droid.rtc.room;

import android.os.Handler;

import java.net.URI;
import java.util.Iterator;
import java.util.LinkedList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.webrtc.Logging;

public class WebSocketChannel {
    /**
     * The looper thread of this handler owns state, pendingMessages and every listener callback.
     */
    public final Handler handler;
    public ChannelListener listener;
    public WebSocketClient webSocket;
    // Messages held back until the channel is authorized
    public final LinkedList<String> pendingMessages;
    public String url;
    public ConnectionState state;
    /**
     * Guards closed, which is set by the socket's close callback and read or reset by connect and
     * sendAndDisconnect on the handler thread.
     */
    public final Object closeLock = new Object();
    public boolean closed;

    public enum ConnectionState {
        NEW,
        CONNECTED,
        AUTHORIZED,
        CLOSED,
        ERROR
    }

    /**
     * The error is logged at once, but the state change happens on the handler thread. Because of
     * the ERROR check, repeated errors reach the listener only once until the state changes again.
     */
    private void reportError(final String message) {
        Logging.e("WebSocketChannel", message);
        this.handler.post(new Runnable() {
            public void run() {
                if (WebSocketChannel.this.state != ConnectionState.ERROR) {
                    WebSocketChannel.this.state = ConnectionState.ERROR;
                    WebSocketChannel.this.listener.onSocketError(message);
                }
            }
        });
    }

    public WebSocketChannel(Handler handler, ChannelListener channelListener) {
        this.handler = handler;
        this.listener = channelListener;
        this.pendingMessages = new LinkedList<>();
        this.state = ConnectionState.NEW;
    }

    /**
     * Throws IllegalStateException rather than silently running off the owning thread.
     */
    private void checkIfCalledOnValidThread() {
        if (Thread.currentThread() != this.handler.getLooper().getThread()) {
            throw new IllegalStateException("WebSocket method is not called on valid thread");
        }
    }

    public void disconnect() {
        checkIfCalledOnValidThread();
        Logging.i("WebSocketChannel", "Disconnect WebSocket. State: " + this.state);
        // In NEW or CLOSED nothing is closed, so a repeated disconnect only logs.
        if (this.state == ConnectionState.CONNECTED || this.state == ConnectionState.AUTHORIZED
                || this.state == ConnectionState.ERROR) {
            this.webSocket.close();
            this.state = ConnectionState.CLOSED;
        }
        Logging.i("WebSocketChannel", "Disconnecting WebSocket done.");
    }

    /**
     * No thread check is done here. Queued messages are written in insertion order and then
     * cleared, so any message whose write fails because the socket is not open is lost.
     */
    public void authorize() {
        this.state = ConnectionState.AUTHORIZED;
        Iterator<String> it = this.pendingMessages.iterator();
        while (it.hasNext()) {
            write(it.next());
        }
        this.pendingMessages.clear();
    }

    public ConnectionState getState() {
        return this.state;
    }

    // Connection opened
    public void onOpen() {
        Logging.d("WebSocketChannel", "WebSocket connection opened");
        this.handler.post(new Runnable() {
            public void run() {
                WebSocketChannel.this.state = ConnectionState.CONNECTED;
                WebSocketChannel.this.listener.onSocketOpen();
            }
        });
    }

    public void connect(String url, boolean skipVerification) {
        checkIfCalledOnValidThread();
        // Only NEW or CLOSED may reconnect, which allows a fresh connect after a previous close.
        if (this.state != ConnectionState.NEW && this.state != ConnectionState.CLOSED) {
            Logging.e("WebSocketChannel", "WebSocket is already connected.");
            return;
        }
        this.url = url;
        synchronized (this.closeLock) {
            // Resetting the flag lets the next onClose be reported instead of discarded.
            this.closed = false;
        }
        Logging.d("WebSocketChannel", "Connecting WebSocket");
        try {
            this.webSocket = new WebSocketClient(URI.create(this.url)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    WebSocketChannel.this.onOpen();
                }

                @Override
                public void onMessage(String message) {
                    WebSocketChannel.this.onMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    WebSocketChannel.this.onClose(code, reason);
                }

                @Override
                public void onError(Exception e) {
                    reportError("WebSocket error: " + e.getMessage());
                }
            };
            // The result comes back asynchronously through onOpen or onError rather than from this
            // call.
            this.webSocket.connect();
        } catch (IllegalArgumentException e) {
            reportError("WebSocket connection error: " + e.getMessage());
        }
    }

    // Incoming text message
    public void onMessage(final String message) {
        this.handler.post(new Runnable() {
            public void run() {
                // Messages that arrive in NEW, CLOSED or ERROR are dropped.
                if (WebSocketChannel.this.state == ConnectionState.CONNECTED || WebSocketChannel.this.state == ConnectionState.AUTHORIZED) {
                    WebSocketChannel.this.listener.onSocketMessage(message);
                }
            }
        });
    }

    public void send(String message) {
        checkIfCalledOnValidThread();
        // This relies on the declaration order of ConnectionState: 0 and 1 (NEW, CONNECTED) queue
        // the message, 2 (AUTHORIZED) writes it, and 3 and 4 (CLOSED, ERROR) drop it with a log.
        // Reordering the enum changes this behaviour.
        int ordinal = this.state.ordinal();
        if (ordinal == 0 || ordinal == 1) {
            this.pendingMessages.add(message);
        } else if (ordinal == 2) {
            write(message);
        } else if (ordinal == 3 || ordinal == 4) {
            Logging.e("WebSocketChannel", "WebSocket send() in error or closed. state : " + this.state);
        }
    }

    // Connection closed; only the first close is reported
    public void onClose(final int code, final String reason) {
        Logging.d("WebSocketChannel", "WebSocket connection closed. Code: " + code + ". Reason: " + reason + ". State: " + this.state);
        // The first close sets the flag and wakes a sendAndDisconnect waiting on closeLock. Later
        // closes return here without notifying the listener.
        synchronized (this.closeLock) {
            if (this.closed) {
                Logging.d("WebSocketChannel", "WebSocket connection has closed, so discarded it");
                return;
            }
            this.closed = true;
            this.closeLock.notify();
        }
        this.handler.post(new Runnable() {
            public void run() {
                WebSocketChannel.this.state = ConnectionState.CLOSED;
                WebSocketChannel.this.listener.onSocketClosed(code, reason);
            }
        });
    }

    /**
     * This skips the state check. If the socket is not open, the message is dropped with only a log.
     */
    public void write(String message) {
        if (this.webSocket != null && this.webSocket.isOpen()) {
            this.webSocket.send(message);
        } else {
            Logging.e("WebSocketConnection", "Writer is null, something is wrong!");
        }
    }

    public void sendAndDisconnect(String message, boolean waitForClose) {
        checkIfCalledOnValidThread();
        Logging.i("WebSocketChannel", "Disconnect WebSocket. State: " + this.state);
        // Only an authorized channel sends the farewell message. The state is then lowered to
        // CONNECTED so the close branch below runs. From plain CONNECTED the message is not sent,
        // only the socket is closed.
        if (this.state == ConnectionState.AUTHORIZED) {
            send(message);
            this.state = ConnectionState.CONNECTED;
        }
        // From NEW or CLOSED nothing is sent or closed.
        if (this.state == ConnectionState.CONNECTED || this.state == ConnectionState.ERROR) {
            this.webSocket.close();
            this.state = ConnectionState.CLOSED;
            if (waitForClose) {
                // Wait up to 500 ms for the close callback, retrying only when interrupted
                synchronized (this.closeLock) {
                    while (!this.closed) {
                        try {
                            this.closeLock.wait(500);
                            break;
                        } catch (InterruptedException e) {
                            Logging.e("WebSocketChannel", "Wait error: " + e.toString());
                        }
                    }
                }
            }
        }
        Logging.i("WebSocketChannel", "Disconnecting WebSocket done.");
    }
}
