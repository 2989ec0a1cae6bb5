/*
 * Signalling connection contract: connect with a token, send requests answered through a
 * SignalListener (optionally with a timeout) or one-way notifies, and register listeners for
 * chosen message types.
 */
package com.qiniu.droid.rtc.signal;

import org.json.JSONObject;

import java.util.Set;

public interface SignalClient {
    void connect(String token);

    void disconnect(boolean reconnect);

    boolean isAuthorized();

    void closeConnection();

    void setAutoReconnect(boolean autoReconnect);

    void sendMessage(SignalType type, JSONObject data, SignalListener callback);

    void sendMessage(SignalType type, JSONObject data, SignalListener callback, long timeout);

    void sendNotify(SignalType type, JSONObject data);

    void addListener(Set<SignalType> msgTypes, SignalNotifyListener listener);

    void removeListener(SignalNotifyListener listener);
}
