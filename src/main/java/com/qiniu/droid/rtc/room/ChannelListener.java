/*
 * Socket lifecycle callbacks: open, each text message, close with code and reason, and error.
 */
package com.qiniu.droid.rtc.room;

public interface ChannelListener {
    void onSocketOpen();

    void onSocketMessage(String message);

    void onSocketClosed(int code, String reason);

    void onSocketError(String error);
}
