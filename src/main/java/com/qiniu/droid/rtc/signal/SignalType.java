/*
 * Lists the signaling message types, each bound to a string value, and offers a reverse lookup
 * from that string. Requests and their replies mostly pair as a value and the same value with
 * "-res" appended, while values starting with "on-" name notifications. The static block fills
 * BY_VALUE once, after all constants exist.
 */
package com.qiniu.droid.rtc.signal;

import java.util.HashMap;
import java.util.Map;

public enum SignalType {
    TEST("client-mock-test"),

    DISCONNECT("disconnect"),

    PING("ping"),

    PONG("pong"),


    AUTH("auth"),

    AUTH_RES("auth-res"),

    ON_PLAYER_IN("on-player-in"),


    ON_PLAYER_OUT("on-player-out"),

    PUB_PC("pubpc"),

    PUB_PC_RES("pubpc-res"),

    PUB_PC_CLOSE("pubpc-close"),

    PUB_PC_CLOSE_RES("pubpc-close-res"),

    PUB_PC_RESTART("pubpc-restart"),

    PUB_PC_RESTART_RES("pubpc-restart-res"),

    ON_PUB_PC_CONNECTED("on-pubpc-connected"),

    ON_PUB_PC_DISCONNECTED("on-pubpc-disconnected"),

    ON_PUB_PC_RESTART_NOTIFY("on-pubpc-restart-notify"),

    PUB_TRACKS("pub-tracks"),

    PUB_TRACKS_RES("pub-tracks-res"),

    UNPUB_TRACKS("unpub-tracks"),

    UNPUB_TRACKS_RES("unpub-tracks-res"),

    MUTE_TRACKS("mute-tracks"),

    MUTE_TRACKS_RES("mute-tracks-res"),

    ON_ADD_TRACKS("on-add-tracks"),

    ON_REMOVE_TRACKS("on-remove-tracks"),

    SUB_PC("subpc"),

    SUB_PC_RES("subpc-res"),

    SUB_PC_CLOSE("subpc-close"),

    SUB_PC_CLOSE_RES("subpc-close-res"),

    SUB_PC_RESTART("subpc-restart"),

    SUB_PC_RESTART_RES("subpc-restart-res"),

    ON_SUB_PC_CONNECTED("on-subpc-connected"),

    ON_SUB_PC_DISCONNECTED("on-subpc-disconnected"),

    ON_SUB_PC_RESTART_NOTIFY("on-subpc-restart-notify"),

    SUB_TRACKS("sub-tracks"),

    SUB_TRACKS_RES("sub-tracks-res"),

    UNSUB_TRACKS("unsub-tracks"),

    UNSUB_TRACKS_RES("unsub-tracks-res"),

    SET_SUB_TRACK_PROFILE("set-sub-profile"),

    SET_SUB_TRACK_PROFILE_RES("set-sub-profile-res"),

    ON_SUB_PROFILE_CHANGED("on-sub-profile-changed"),

    CREATE_MERGE_JOB("create-merge-job"),

    CREATE_MERGE_JOB_RES("create-merge-job-res"),

    STOP_MERGE_STREAM("stop-merge"),

    UPDATE_MERGE_TRACKS("update-merge-tracks"),

    UPDATE_MERGE_TRACKS_RES("update-merge-tracks-res"),

    CREATE_FORWARD_JOB("create-forward-job"),

    CREATE_FORWARD_JOB_RES("create-forward-job-res"),

    STOP_FORWARD_JOB("stop-forward"),

    FORWARD_JOB_CONNECTED("on-job-connected"),

    FORWARD_JOB_DISCONNECTED("on-job-disconnected"),

    CONTROL("control"),

    CONTROL_RES("control-res"),

    /**
     * The value does not follow the constant name, so lookups must use "kickplayer".
     */
    CONTROL_KICK_OUT_USER("kickplayer"),

    SEND_QOS_MESSAGE("send-qos-message"),

    SEND_QOS_MESSAGE_RES("send-qos-message-res"),

    /**
     * The value is plural, "on-qos-messages", unlike the constant name.
     */
    ON_QOS_MESSAGE("on-qos-messages"),

    GET_TRACK_PUB_STAT("get-track-pub-stat"),

    GET_TRACK_PUB_STAT_RES("get-track-pub-stat-res"),

    SEND_MESSAGE("send-message"),

    ON_MESSAGE("on-messages"),

    ON_PLAYER_RECONNECT_NOTIFY("on-player-reconnect"),

    ON_PLAYER_RECONNECT_IN_NOTIFY("on-player-reconnect-in");


    /**
     * Must be unique across constants, since BY_VALUE keeps only the last constant put for a
     * repeated value.
     */
    public final String value;
    /**
     * Filled by the static block below; enum constants are created before that block runs, so
     * values() is complete there.
     */
    public final static Map<String, SignalType> BY_VALUE = new HashMap<>();

    SignalType(String value) {
        this.value = value;
    }

    static {
        for (SignalType type : values()) {
            BY_VALUE.put(type.getValue(), type);
        }
    }

    public String getValue() {
        return value;
    }


    /**
     * Returns null for an unknown or null string, e.g. fromValue("pubpc-res") gives PUB_PC_RES
     * while fromValue("pubpc-ack") gives null.
     */
    public static SignalType fromValue(String value) {
        return BY_VALUE.get(value);
    }
}
