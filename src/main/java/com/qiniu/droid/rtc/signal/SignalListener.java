package com.qiniu.droid.rtc.signal;

import com.qiniu.droid.rtc.engine.OperationResult;

import org.json.JSONObject;

/**
 * Answer to one request; on a timeout the payload is null.
 */
public interface SignalListener {
    /**
     * A request dropped because the client was closed never gets this call.
     */
    void onResponse(SignalType type, OperationResult result, JSONObject payload);
}
