/*
 * Batches QoS events and sends them over HTTP on a thread of its own. init builds the
 * EventRecorder with a random id and starts a HandlerThread named by tag; addEvent appends to the
 * recorder and, when a batch is due, takes its payload, resets it and posts the POST to that
 * thread. setUserInfo and setSessionId forward to the recorder once it exists. All public methods
 * share one lock, and the upload thread only receives a finished string.
 */
package com.qiniu.droid.rtc.event;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.util.DeviceUtils;
import com.qiniu.droid.rtc.util.HttpConnection;

import org.json.JSONObject;
import org.webrtc.Logging;

/**
 * Collects events in an EventRecorder and posts each batch to host + path once it holds maxItems
 * events, or when intervalSec has passed since the last upload. Events added before init are
 * dropped.
 */
public class EventUploader {
    private final String tag;
    private final String url;
    private final String logFile;
    private final int maxItems;
    private final int intervalSec;
    private EventRecorder recorder;
    private Handler handler;
    private long lastUploadTime;

    public EventUploader(String tag, String host, String path, String logFile, int maxItems, int intervalSec) {
        this.tag = tag;
        // Plain concatenation, so host and path must join with exactly one slash between them.
        this.url = host + path;
        this.logFile = logFile;
        this.maxItems = maxItems;
        this.intervalSec = intervalSec;
    }

    public synchronized void init(Context context, String qosVersion) {
        // A second init keeps the first recorder and thread, so its qosVersion is ignored.
        if (recorder != null) {
            return;
        }
        recorder = new EventRecorder(context, String.valueOf(DeviceUtils.randomAbsLong()), qosVersion);
        // Uploads run on this thread, so network I/O never blocks the caller of addEvent.
        HandlerThread thread = new HandlerThread(tag);
        thread.start();
        handler = new Handler(thread.getLooper());
        // The interval clock starts at init, not at the first event.
        lastUploadTime = System.currentTimeMillis();
    }

    public synchronized void addEvent(EventItem item) {
        if (recorder == null) {
            Logging.w(tag, "uploader not initialized, drop event " + item.eventId);
            return;
        }
        recorder.addEvent(item);
        // Example with maxItems 50 and intervalSec 30: the 50th event triggers a flush at once, as
        // does any event arriving 30 s after the last flush; the event just added is part of the
        // batch.
        if (recorder.getItemCount() >= maxItems
                || System.currentTimeMillis() - lastUploadTime >= intervalSec * 1000L) {
            JSONObject payload = recorder.buildPayload();
            // Reset under the lock before posting, so the next batch starts empty while the upload
            // is still pending.
            recorder.reset();
            // The timer restarts at every flush, even when the payload turns out to be null.
            lastUploadTime = System.currentTimeMillis();
            // With a null payload nothing is posted, though the batch has already been reset.
            if (payload != null) {
                // Serialized here under the lock, so the handler thread never touches the
                // recorder.
                String body = payload.toString();
                handler.post(() -> upload(body));
            }
        }
    }

    public synchronized void setUserInfo(String userId, String roomName, String appId) {
        if (recorder != null) {
            recorder.setUserInfo(userId, roomName, appId);
        }
    }

    public synchronized void setSessionId(String sessionId) {
        if (recorder != null) {
            recorder.setSessionId(sessionId);
        }
    }

    private void upload(String body) {
        HttpConnection connection = new HttpConnection("POST", url, body);
        connection.setContentType("application/json");
        connection.send(false);
        // Failures are only logged; the batch is not kept or retried.
        if (connection.errorCode != 0) {
            Logging.w(tag, "upload to " + url + " failed: " + connection.getErrorMessage());
        }
    }
}
