package com.qiniu.droid.rtc.room;

import android.content.Context;
import android.text.TextUtils;

import com.qiniu.droid.rtc.engine.OperationResult;
import com.qiniu.droid.rtc.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

/**
 * The room's identity, taken from the room token "accessKey:sign:access", whose access part is the
 * Base64 JSON naming appId, roomName and userId. Authorization turns the room token into the
 * signalling access token "accessKey.access.sign", whose middle part the signal client reads.
 */
public abstract class BaseRoom {
    public final Context context;
    public String appId;
    public String roomName;
    public String userId;
    public String token;
    public String sessionId;
    public String pendingToken;

    public BaseRoom(Context context) {
        this.context = context;
    }

    /**
     * Clears every identity field, including the pending token.
     */
    public void resetState() {
        appId = null;
        roomName = null;
        userId = null;
        token = null;
        sessionId = null;
        pendingToken = null;
    }

    /**
     * Code 10001 for a token that is not three parts or whose access part lacks a name.
     */
    public OperationResult checkRoomToken(String roomToken) {
        // A null token is treated like one with the wrong number of parts.
        String[] parts = roomToken == null ? new String[0] : roomToken.split(":");
        // Exactly three parts are required. A null decode result also gives code 10001.
        String access = parts.length == 3 ? DeviceUtils.decodeBase64(parts[2]) : null;
        if (access == null) {
            Logging.e("BaseRoom", "invalid room token");
            return new OperationResult(10001, "invalid room token");
        }
        // Fields are assigned before they are checked, so a rejected token can leave some of them
        // set.
        try {
            JSONObject json = new JSONObject(access);
            // optString turns a missing key into an empty value, which the check below rejects.
            appId = json.optString("appId");
            roomName = json.optString("roomName");
            userId = json.optString("userId");
        } catch (JSONException e) {
            return new OperationResult(10001, "invalid room token: " + e.getMessage());
        }
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(roomName) || TextUtils.isEmpty(userId)) {
            return new OperationResult(10001, "room token lacks appId, roomName or userId");
        }
        return new OperationResult(0, "");
    }

    /**
     * Expects a token that passed checkRoomToken. It reorders the parts, so a:b:c becomes a.c.b,
     * and starts a new random session id.
     */
    public OperationResult checkAuthorization(String roomToken) {
        String[] parts = roomToken.split(":");
        token = parts[0] + "." + parts[2] + "." + parts[1];
        sessionId = String.valueOf(DeviceUtils.randomAbsLong());
        return new OperationResult(0, "");
    }
}
