package com.qiniu.droid.rtc.room;

import android.os.Handler;

import g.a.a.a.c;
import g.a.a.a.h$d;
import g.a.a.a.h_2;
import g.a.a.a.j_2;
import g.a.a.a.k$q;

import java.util.Iterator;
import java.util.LinkedList;

import org.webrtc.Logging;

/**
 * Socket callbacks can arrive on another thread, so they post their work to the handler. The
 * public control methods must run on that handler's looper thread.
 */
public class WebSocketChannel extends j_2 {
    public final Handler handler;
    public ChannelListener listener;
    public g.a.a.a.i.a webSocket;
    // Messages held back until the channel is authorized
    public final LinkedList<String> pendingMessages;
    public String url;
    public ConnectionState state;
    public final Object closeLock = new Object();
    public boolean closed;

    /**
     * send() dispatches on the ordinal values, so reordering these constants changes which states
     * queue, write or reject.
     */
    public enum ConnectionState {
        NEW,
        CONNECTED,
        AUTHORIZED,
        CLOSED,
        ERROR
    }

    /**
     * Only the first error is passed to the listener. Later errors while already in ERROR are
     * logged but not reported again.
     */
    private void reportError(final String str) {
        Logging.e("WebSocketChannel", str);
        this.handler.post(new Runnable() {
            public void run() {
                ConnectionState connectionState = WebSocketChannel.this.state;
                ConnectionState connectionState2 = ConnectionState.ERROR;
                if (connectionState != connectionState2) {
                    WebSocketChannel.this.state = connectionState2;
                    WebSocketChannel.this.listener.onWebSocketError(str);
                }
            }
        });
    }

    public WebSocketChannel(Handler handler, ChannelListener channelListener) {
        this.handler = handler;
        this.listener = channelListener;
        this.webSocket = new h_2();
        this.pendingMessages = new LinkedList<>();
        this.state = ConnectionState.NEW;
    }

    private void checkIfCalledOnValidThread() {
        if (Thread.currentThread() != this.handler.getLooper().getThread()) {
            throw new IllegalStateException("WebSocket method is not called on valid thread");
        }
    }

    public void disconnect() {
        checkIfCalledOnValidThread();
        String str = "WebSocketChannel";
        Logging.i(str, "Disconnect WebSocket. State: " + this.state);
        ConnectionState connectionState = this.state;
        if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.ERROR) {
            ((h_2) this.webSocket).g();
            this.state = ConnectionState.CLOSED;
        }
        Logging.i(str, "Disconnecting WebSocket done.");
    }

    /**
     * Queued messages are written in the order they were sent, then the queue is emptied. After
     * this, send() writes directly.
     */
    public void authorize() {
        this.state = ConnectionState.AUTHORIZED;
        Iterator it = this.pendingMessages.iterator();
        while (it.hasNext()) {
            write((String) it.next());
        }
        this.pendingMessages.clear();
    }

    public ConnectionState getState() {
        return this.state;
    }

    // Connection opened
    @Override
    public void d() {
        Logging.d("WebSocketChannel", "WebSocket connection opened");
        this.handler.post(new Runnable() {
            public void run() {
                WebSocketChannel.this.state = ConnectionState.CONNECTED;
                WebSocketChannel.this.listener.onWebSocketOpen();
            }
        });
    }

    public void connect(String str, boolean z) {
        checkIfCalledOnValidThread();
        if (this.state != ConnectionState.NEW && this.state != ConnectionState.CLOSED) {
            Logging.e("WebSocketChannel", "WebSocket is already connected.");
            return;
        }
        this.url = str;
        // Resetting the flag lets the next close callback be reported and lets sendAndDisconnect
        // wait for it again.
        synchronized (this.closeLock) {
            this.closed = false;
        }
        Logging.d("WebSocketChannel", "Connecting WebSocket");
        try {
            h_2 connection = (h_2) this.webSocket;
            connection.b(this.url, this, z);
        } catch (h$d e) {
            reportError("WebSocket connection error: " + e.getMessage());
        }
    }

    // Incoming text message
    @Override
    public void c(final String str) {
        this.handler.post(new Runnable() {
            public void run() {
                // Messages arriving before the open callback has run or after close or error are
                // dropped.
                if (WebSocketChannel.this.state == ConnectionState.CONNECTED || WebSocketChannel.this.state == ConnectionState.AUTHORIZED) {
                    WebSocketChannel.this.listener.onWebSocketMessage(str);
                }
            }
        });
    }

    public void send(String str) {
        checkIfCalledOnValidThread();
        int ordinal = this.state.ordinal();
        // NEW and CONNECTED hold messages until authorize() flushes them.
        if (ordinal == 0 || ordinal == 1) {
            this.pendingMessages.add(str);
        } else if (ordinal == 2) {
            write(str);
        } else if (ordinal == 3 || ordinal == 4) {
            Logging.e("WebSocketChannel", "WebSocket send() in error or closed. state : " + this.state);
        }
    }

    // Connection closed; only the first close is reported
    @Override
    public void a(final int i, final String str) {
        Logging.d("WebSocketChannel", "WebSocket connection closed. Code: " + i + ". Reason: " + str + ". State: " + this.state);
        synchronized (this.closeLock) {
            if (this.closed) {
                Logging.d("WebSocketChannel", "WebSocket connection has closed, so discarded it");
                return;
            }
            this.closed = true;
            this.closeLock.notify();
        }
        this.state = ConnectionState.CLOSED;
        this.handler.post(new Runnable() {
            public void run() {
                WebSocketChannel.this.listener.onWebSocketClose(i, str);
            }
        });
    }

    /**
     * This skips the state check. If the writer is null, the message is dropped with only a log.
     */
    public void write(String str) {
        c writer = ((h_2) this.webSocket).c;
        if (writer != null) {
            writer.d(new k$q(str));
        } else {
            Logging.e("WebSocketConnection", "Writer is null, something is wrong!");
        }
    }

    public void sendAndDisconnect(String str, boolean z) {
        checkIfCalledOnValidThread();
        String str2 = "WebSocketChannel";
        Logging.i(str2, "Disconnect WebSocket. State: " + this.state);
        if (this.state == ConnectionState.AUTHORIZED) {
            send(str);
            // Moving back to CONNECTED lets the next block close the socket, after the final
            // message has been written.
            this.state = ConnectionState.CONNECTED;
        }
        ConnectionState connectionState = this.state;
        if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.ERROR) {
            ((h_2) this.webSocket).g();
            this.state = ConnectionState.CLOSED;
            if (z) {
                // Wait up to 500 ms for the close callback, retrying only when interrupted
                synchronized (this.closeLock) {
                    // If the close callback has already run, there is no wait at all.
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
        Logging.i(str2, "Disconnecting WebSocket done.");
    }
}
