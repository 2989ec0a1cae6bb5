package com.qiniu.droid.rtc.event;

import org.json.JSONObject;

/**
 * A track as QoS events list it.
 */
public interface Status {
    /**
     * Builds the object listed for this track in a QoS event.
     */
    JSONObject toJson();
}
