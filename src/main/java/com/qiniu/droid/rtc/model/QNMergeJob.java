/*
 * Describes one merge job by id, publish URL, output size, frame rate and bitrate, and turns it
 * into a JSON object with keys id, publishUrl, width, height, fps and bitrate.
 */
package com.qiniu.droid.rtc.model;

import com.qiniu.droid.rtc.util.JsonUtils;

import org.json.JSONObject;

/**
 * A merged stream pushed to a publish URL.
 */
public class QNMergeJob {
    private String mergeJobId;
    private String publishUrl;
    private int width;
    private int height;
    private int fps;
    private int bitrate;

    /**
     * Every field is written, so int fields that were never set go out as 0.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "id", mergeJobId);
        JsonUtils.put(json, "publishUrl", publishUrl);
        JsonUtils.put(json, "width", width);
        JsonUtils.put(json, "height", height);
        JsonUtils.put(json, "fps", fps);
        JsonUtils.put(json, "bitrate", bitrate);
        return json;
    }
}
