package com.qiniu.droid.rtc.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

public class JsonUtils {
    /**
     * A value JSON cannot hold, such as NaN, drops only that key and is logged.
     */
    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Logging.e("JsonUtils", "put " + key + " error: " + e.getMessage());
        }
    }

    public static void putString(JSONObject json, String key, String value) {
        // Same as put; in org.json a null value removes the key.
        put(json, key, value);
    }
}
