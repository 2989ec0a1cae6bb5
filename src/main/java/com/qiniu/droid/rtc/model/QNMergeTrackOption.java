/*
 * Places one track in a merged layout by position, z order, size and stretch mode, with an SEI
 * flag, and serializes that as JSON. toJsonObject uses short keys: trackid, x, y, z, w, h,
 * stretchMode and supportsei.
 */
package com.qiniu.droid.rtc.model;

import com.qiniu.droid.rtc.util.JsonUtils;

import org.json.JSONObject;

/**
 * Where one track goes in a merged stream.
 */
public class QNMergeTrackOption {
    private String trackId;
    private int x;
    private int y;
    private int z;
    private int width;
    private int height;
    private QNStretchMode stretchMode;
    private boolean supportSEI;

    public String getTrackId() {
        return trackId;
    }

    public QNStretchMode getStretchMode() {
        return stretchMode;
    }

    public boolean isSupportSEI() {
        return supportSEI;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "trackid", trackId);
        JsonUtils.put(json, "x", x);
        JsonUtils.put(json, "y", y);
        JsonUtils.put(json, "z", z);
        JsonUtils.put(json, "w", width);
        JsonUtils.put(json, "h", height);
        // A null stretch mode leaves the key out instead of writing null.
        if (stretchMode != null) {
            // Sends the mode's string, such as aspectFit, not the enum name.
            JsonUtils.put(json, "stretchMode", stretchMode.getMode());
        }
        JsonUtils.put(json, "supportsei", supportSEI);
        return json;
    }
}
