/*
 * Immutable record of a message id, a user id, text content and a timestamp, the type passed to
 * the listener's onMessageReceived.
 */
package com.qiniu.droid.rtc;

public class QNCustomMessage {
    private final String msgId;
    private final String userId;
    private final String content;
    private final long timestamp;

    public QNCustomMessage(String msgId, String userId, String content, long timestamp) {
        this.msgId = msgId;
        this.userId = userId;
        this.content = content;
        this.timestamp = timestamp;
    }
}
