/*
 * Runs under Robolectric and checks three rules of the room and signalling code. OperationResult
 * counts only code 0 as success. SignalType.fromValue turns a wire name back into its constant.
 * The two track parsers in RtcRoom drop the array entries they cannot use.
 */
package com.qiniu.droid.rtc.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.engine.OperationResult;
import com.qiniu.droid.rtc.signal.SignalType;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtcRoomRulesTest {
    @Test
    public void onlyCodeZeroSucceedsAndWireNamesMapToSignalTypes() {
        assertTrue(new OperationResult(0, null).isSuccess());
        // Any non-zero code fails, whether negative or a positive error code such as 20110.
        assertFalse(new OperationResult(-1, "x").isSuccess());
        assertFalse(new OperationResult(20110, "x").isSuccess());
        assertEquals(SignalType.AUTH_RES, SignalType.fromValue("auth-res"));
        assertEquals(SignalType.ON_PLAYER_IN, SignalType.fromValue(SignalType.ON_PLAYER_IN.getValue()));
        // A string that is not a wire name, here "AUTH", gives null rather than throwing.
        assertNull(SignalType.fromValue("AUTH"));
    }

    @Test
    public void trackInfosFromSignallingSkipEntriesWithoutTrackIdAndKeepDefaults() throws Exception {
        // Of the four entries, the JSON null and the audio entry without a trackid are skipped, so
        // t1 and t2 remain in array order.
        List<RemoteTrackInfo> tracks = RtcRoom.parseTrackInfos(new JSONArray("[null, {\"kind\":\"audio\"},"
                + "{\"trackid\":\"t1\",\"playerid\":\"u2\",\"kind\":\"Video\",\"master\":true,\"muted\":true},"
                + "{\"trackid\":\"t2\",\"kind\":\"screen\"}]"));

        assertEquals(2, tracks.size());
        RemoteTrackInfo video = tracks.get(0);
        assertEquals("t1", video.getTrackId());
        assertEquals("u2", video.getUserId());
        // The capitalised kind "Video" still maps to VIDEO.
        assertEquals(QNTrackKind.VIDEO, video.getTrackKind());
        assertTrue(video.isMaster() && video.isMuted());
        // An unknown kind such as "screen" gives a null kind, and a missing muted flag reads as
        // false.
        assertNull(tracks.get(1).getTrackKind());
        assertFalse(tracks.get(1).isMuted());
    }

    @Test
    public void tracksForPlayerKeepOnlyThatPlayersEntries() throws Exception {
        // Only entries whose playerid equals "u1" are kept: b belongs to u2, and c has no playerid
        // at all.
        List<TrackInfo> tracks = RtcRoom.parseTracksForPlayer("u1", new JSONArray(
                "[{\"trackid\":\"a\",\"playerid\":\"u1\"},{\"trackid\":\"b\",\"playerid\":\"u2\"},{\"trackid\":\"c\"}]"));
        assertEquals(1, tracks.size());
        assertEquals("a", tracks.get(0).getTrackId());
    }
}
