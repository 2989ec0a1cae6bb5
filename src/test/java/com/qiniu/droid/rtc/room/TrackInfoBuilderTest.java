/*
 * Checks how track builders from a real QNRTCEngine, whose settings carry a 600 kbps video
 * bitrate, fill in a MediaTrack's bitrate and tag. A camera track with no bitrate takes the
 * settings' value, one given setBitrate keeps its own, and an audio track gets 0. The engine is
 * destroyed after each test.
 */
package com.qiniu.droid.rtc.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qiniu.droid.rtc.QNRTCEngine;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNSourceType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoBuilderTest {
    private final QNRTCEngine engine = QNRTCEngine.createEngine(RuntimeEnvironment.getApplication(),
            new QNRTCSetting().setVideoBitrate(600 * 1000));

    @After
    public void destroy() {
        engine.destroy();
    }

    @Test
    public void cameraTracksTakeTheSettingsBitrateUnlessOneIsGiven() throws Exception {
        // Setting only master is not enough: without a source type, create gives null.
        assertNull(engine.createTrackInfoBuilder().setMaster(true).create());

        MediaTrack camera = (MediaTrack) engine.createTrackInfoBuilder().setSourceType(QNSourceType.VIDEO_CAMERA).create();
        MediaTrack given = (MediaTrack) engine.createTrackInfoBuilder().setSourceType(QNSourceType.VIDEO_CAMERA)
                .setBitrate(300 * 1000).setTag("hd").create();
        MediaTrack audio = (MediaTrack) engine.createTrackInfoBuilder().setSourceType(QNSourceType.AUDIO).create();

        assertEquals(600 * 1000, camera.getBitrate());
        // The given bitrate and tag are carried into the publish JSON under the keys maxbitrate
        // and tag.
        assertEquals(300 * 1000, given.toPublishJson().getInt("maxbitrate"));
        assertEquals("hd", given.toPublishJson().getString("tag"));
        assertEquals(0, audio.getBitrate());
    }
}
