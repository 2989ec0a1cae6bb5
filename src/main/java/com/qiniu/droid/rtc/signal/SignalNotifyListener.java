package com.qiniu.droid.rtc.signal;

import org.json.JSONObject;

/**
 * Messages of the types a listener registered for, other than responses to its requests.
 */
public interface SignalNotifyListener {
    /**
     * message is the parsed JSON that follows the first '=' of the frame.
     */
    void onNotify(SignalType type, JSONObject message);
}
