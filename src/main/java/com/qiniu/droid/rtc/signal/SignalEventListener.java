/*
 * Reports the signalling connection lifecycle: connected, closed or reconnecting with a code and
 * reason, and errors.
 */
package com.qiniu.droid.rtc.signal;

import com.qiniu.droid.rtc.engine.OperationResult;

public interface SignalEventListener {
    void onConnected();

    void onClosed(int code, String reason);

    void onReconnecting(int code, String reason);

    void onError(OperationResult result);
}
