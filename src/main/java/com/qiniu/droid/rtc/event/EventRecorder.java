/*
 * Accumulates QoS events as JSON and assembles them into one upload payload holding a "base"
 * device block, an optional "user_base" block, a "session_id" and an "items" array. The
 * constructor ends in reset, which starts a new payload object, builds the base block on first use
 * and drops any items. addEvent appends one JSON object per event, and buildPayload attaches the
 * session id and the items array to the current payload. Every public instance method is
 * synchronized on the instance.
 */
package com.qiniu.droid.rtc.event;

import android.content.Context;

import com.qiniu.droid.rtc.util.DeviceUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

/**
 * 负责记录和新建qos的json数据.
 * json格式参考:
 * {
 * base{
 * qos_version
 * bundle_id
 * os_platform
 * os_version
 * device_id
 * device_model
 * app_version
 * sdk_version
 * },
 * user_base{
 * user_id
 * room_name
 * app_id
 * },
 * session_id
 * items: [{item1},{item2}...]
 * }
 */
public class EventRecorder {
    public String deviceId;
    public String qosVersion;
    public Context appContext;

    public JSONObject baseInfo;
    public JSONObject userBase;
    public JSONObject payload;
    public JSONArray items;
    public String sessionId;

    /**
     * Keeps the application context rather than the one passed in. reset must come last because
     * buildBaseInfo reads qosVersion, deviceId and appContext.
     */
    public EventRecorder(Context context, String deviceId, String clientVersion) {
        this.appContext = context.getApplicationContext();
        this.deviceId = deviceId;
        this.qosVersion = clientVersion;
        reset();
    }

    /**
     * Runs only while baseInfo is null, so the device and app values are read once per recorder
     * and reused by every later reset.
     */
    private void buildBaseInfo() {
        this.baseInfo = new JSONObject();
        putSafely(this.baseInfo, "qos_version", this.qosVersion);
        putSafely(this.baseInfo, "device_id", this.deviceId);
        putSafely(this.baseInfo, "bundle_id", DeviceUtils.getPackageName(this.appContext));
        putSafely(this.baseInfo, "app_version", DeviceUtils.getVersionName(this.appContext));
        putSafely(this.baseInfo, "sdk_version", "3.0.2");
        putSafely(this.baseInfo, "device_model", DeviceUtils.getDeviceName());
        putSafely(this.baseInfo, "os_platform", "Android");
        putSafely(this.baseInfo, "os_version", DeviceUtils.getSystemInfo());
    }

    /**
     * Returns null when nothing was added since the last reset. Otherwise it returns the live
     * payload object, so later setUserInfo calls still change it. A null sessionId makes org.json
     * drop the session_id key.
     */
    public synchronized JSONObject buildPayload() {
        if ((this.items == null) || this.items.length() == 0) {
            return null;
        }
        putSafely(this.payload, "session_id", sessionId);
        putSafely(this.payload, "items", this.items);
        return this.payload;
    }

    /**
     * Keeps user_base if setUserInfo ran earlier. Setting items to null makes getItemCount return
     * 0 and buildPayload return null until the next addEvent.
     */
    public synchronized void reset() {
        Logging.v("EventRecorder", "reset data");
        this.payload = new JSONObject();
        if (this.baseInfo == null) {
            buildBaseInfo();
        }
        putSafely(this.payload, "base", this.baseInfo);
        if (userBase != null) {
            putSafely(this.payload, "user_base", this.userBase);
        }
        this.items = null;
    }

    public synchronized int getItemCount() {
        if (this.items != null) {
            return this.items.length();
        } else {
            return 0;
        }
    }

    /**
     * Each event gets timestamp, then event_id only when eventId is above zero (an id of 0 leaves
     * the key out), then every param. A param named timestamp or event_id replaces the earlier
     * value because put overwrites keys.
     */
    public synchronized boolean addEvent(EventItem item) {
        if (item == null) {
            Logging.e("EventRecorder", "event item is null!");
            return false;
        }
        JSONObject curEvent = new JSONObject();
        putSafely(curEvent, "timestamp", item.timestamp);
        if (item.eventId > 0) {
            putSafely(curEvent, "event_id", item.eventId);
        }
        if (item.params != null && !item.params.isEmpty()) {
            for (Map.Entry<String, Object> entry : item.params.entrySet()) {
                putSafely(curEvent, entry.getKey(), entry.getValue());
            }
        }

        if (this.items == null) {
            this.items = new JSONArray();
        }
        this.items.put(curEvent);
        Logging.v("EventRecorder", "new item: " + curEvent.toString());
        return true;
    }

    public synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        Logging.i("EventRecorder", "setSessionId: " + this.sessionId);
    }

    /**
     * Repeat calls overwrite the same three keys in one userBase object. That object is also put
     * on the current payload at once, so it shows up before the next reset.
     */
    public synchronized void setUserInfo(String userId, String roomName, String appId) {
        if (userBase == null) {
            userBase = new JSONObject();
        }
        putSafely(userBase, "user_id", userId);
        putSafely(userBase, "room_name", roomName);
        putSafely(userBase, "app_id", appId);
        putSafely(this.payload, "user_base", this.userBase);
    }

    /**
     * A JSONException, such as one from a NaN double, is logged and swallowed, so only that key is
     * skipped and the caller goes on.
     */
    private void putSafely(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Logging.e("EventRecorder", "jsonPut error: " + e.getMessage());
        }
    }
}
