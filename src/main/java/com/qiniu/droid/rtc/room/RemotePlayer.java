/*
 * Holds one remote user's id, user data and published tracks, and applies batched track changes
 * from signalling to them. addTracks, removeTracks, muteTracks and updateProfile match incoming
 * RemoteTrackInfo candidates by track id against the held map. All but addTracks report the held
 * objects they touched, so callers act on the held instances rather than the candidates. All map
 * access goes through methods synchronized on the player, and getTracks hands out a copy. release
 * closes every held track and empties the map, while equality and hashing use only the id.
 */
package com.qiniu.droid.rtc.room;

import com.qiniu.droid.rtc.QNRTCUser;
import com.qiniu.droid.rtc.QNTrackProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Another user in the room and the tracks it publishes, keyed by track id.
 */
public class RemotePlayer {
    private final String id;
    private String playerData;
    /**
     * LinkedHashMap keeps tracks in the order they were first added, so getTracks lists them in
     * that order.
     */
    private final Map<String, RemoteTrackInfo> tracks = new LinkedHashMap<>();
    private long activeTime;
    private boolean closed;

    public RemotePlayer(String id, String playerData) {
        this.id = id;
        this.playerData = playerData;
    }

    public String getId() {
        return id;
    }

    public String getPlayerData() {
        return playerData;
    }

    public void setPlayerData(String playerData) {
        this.playerData = playerData;
    }

    /**
     * Builds a new QNRTCUser from the current id and data on each call, so a later setPlayerData
     * shows only in users built afterwards.
     */
    public QNRTCUser toQNRTCUser() {
        return new QNRTCUser(id, playerData);
    }

    public void updateActiveTime(long time) {
        activeTime = time;
    }

    public synchronized RemoteTrackInfo getTrack(String trackId) {
        return tracks.get(trackId);
    }

    public synchronized List<RemoteTrackInfo> getTracks() {
        // Returns a copy of the values, so callers can iterate while other threads add or remove
        // tracks.
        return new ArrayList<>(tracks.values());
    }

    /**
     * Tracks of this player go to created; those it already holds go to rejected. Tracks of other
     * players are skipped.
     */
    public synchronized void addTracks(List<RemoteTrackInfo> candidates, List<RemoteTrackInfo> created, List<RemoteTrackInfo> rejected) {
        for (RemoteTrackInfo track : candidates) {
            if (!id.equals(track.getUserId())) {
                continue;
            }
            // A duplicate id keeps the first held object, and the candidate is reported as
            // rejected without being stored; e.g. holding a, candidates a and b give created [b]
            // and rejected [a].
            if (tracks.containsKey(track.getTrackId())) {
                rejected.add(track);
            } else {
                tracks.put(track.getTrackId(), track);
                created.add(track);
            }
        }
    }

    /**
     * Returns the held tracks that were removed.
     */
    public synchronized List<RemoteTrackInfo> removeTracks(List<RemoteTrackInfo> candidates) {
        List<RemoteTrackInfo> removed = new ArrayList<>();
        for (RemoteTrackInfo track : candidates) {
            // Only the candidate's track id is used: the object removed and closed is the held
            // one, and ids this player does not hold are ignored.
            RemoteTrackInfo held = tracks.remove(track.getTrackId());
            if (held != null) {
                held.closeByRemote();
                removed.add(held);
            }
        }
        return removed;
    }

    /**
     * Copies each candidate's muted flag onto the held track; returns the held tracks that changed.
     */
    public synchronized List<RemoteTrackInfo> muteTracks(List<RemoteTrackInfo> candidates) {
        List<RemoteTrackInfo> muted = new ArrayList<>();
        for (RemoteTrackInfo track : candidates) {
            RemoteTrackInfo held = tracks.get(track.getTrackId());
            if (held != null) {
                // Every matched track is added to the result, whether or not its flag actually
                // changed.
                held.setMuted(track.isMuted());
                muted.add(held);
            }
        }
        return muted;
    }

    /**
     * The held tracks among the candidates.
     */
    public synchronized List<RemoteTrackInfo> filterTracks(List<RemoteTrackInfo> candidates) {
        List<RemoteTrackInfo> held = new ArrayList<>();
        for (RemoteTrackInfo track : candidates) {
            if (tracks.containsKey(track.getTrackId())) {
                // Returns the candidate objects, not the held ones, for the ids this player holds.
                held.add(track);
            }
        }
        return held;
    }

    /**
     * Null when this player does not hold the track.
     */
    public synchronized RemoteTrackInfo updateProfile(RemoteTrackInfo track, QNTrackProfile profile) {
        RemoteTrackInfo held = tracks.get(track.getTrackId());
        if (held != null) {
            held.setProfile(profile);
        }
        return held;
    }

    public synchronized void close() {
        closed = true;
    }

    public synchronized void release() {
        // Each held track is closed before the map is cleared, which detaches its render window
        // and drops its media.
        for (RemoteTrackInfo track : tracks.values()) {
            track.close();
        }
        tracks.clear();
        closed = true;
    }

    @Override
    public boolean equals(Object o) {
        // Players compare equal by id alone, so a player object with the same id but different
        // data matches an existing entry in sets and maps.
        return o instanceof RemotePlayer && id.equals(((RemotePlayer) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
