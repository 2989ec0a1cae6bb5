package com.qiniu.droid.rtc.event;

import com.qiniu.droid.rtc.engine.OperationResult;

import java.util.HashMap;
import java.util.Map;

/**
 * One QoS event: its id, the time it was made, and the params that become keys of the uploaded item.
 * The result form adds the operation's code and message.
 */
public class EventItem {
    public final long timestamp;
    public final int eventId;
    public final Map<String, Object> params = new HashMap<>();

    public EventItem(RtcEvent event) {
        // Stamped when the event is made, not when it is uploaded.
        this.timestamp = System.currentTimeMillis();
        this.eventId = event.getCode();
    }

    public EventItem(RtcEvent event, OperationResult result) {
        this(event);
        // A null result leaves params empty, the same as the plain form.
        if (result != null) {
            params.put("error_code", result.getErrorCode());
            params.put("error_msg", result.getErrorMessage());
        }
    }
}
