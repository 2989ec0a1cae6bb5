/*
 * Describes a forwarding job that publishes up to one audio track and one video track to a publish
 * URL, and builds the JSON object for it. The setters fill the public fields, and toJsonObject
 * reads them. It appends the internal flag to the URL and lists the chosen tracks by id. Internal
 * forwarding defaults to true.
 */
package com.qiniu.droid.rtc.model;

import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.Logging;

public class QNForwardJob {
    public static final String TAG = "QNForwardJob";

    public String mForwardJobId;
    public String mPublishUrl;
    public boolean mInternalForward;
    public QNTrackInfo mAudioTrack;
    public QNTrackInfo mVideoTrack;

    public QNForwardJob() {
        mInternalForward = true;
    }

    public String getForwardJobId() {
        return mForwardJobId;
    }

    public void setForwardJobId(String jobId) {
        mForwardJobId = jobId;
    }

    public String getPublishUrl() {
        return mPublishUrl;
    }

    public void setPublishUrl(String publishUrl) {
        mPublishUrl = publishUrl;
    }

    public boolean getInternalForward() {
        return mInternalForward;
    }

    public void setInternalForward(boolean internalForward) {
        mInternalForward = internalForward;
    }

    public QNTrackInfo getAudioTrack() {
        return mAudioTrack;
    }

    public void setAudioTrack(QNTrackInfo mediaTrack) {
        // A track of the wrong kind is logged and ignored, so the previous value stays; null
        // passes the check and clears the slot.
        if (mediaTrack != null && !mediaTrack.isAudio()) {
            Logging.e(TAG, "Can not set video track by setAudioTrack !");
            return;
        }
        mAudioTrack = mediaTrack;
    }

    public QNTrackInfo getVideoTrack() {
        return mVideoTrack;
    }

    public void setVideoTrack(QNTrackInfo mediaTrack) {
        // Same rule as setAudioTrack, checked with isVideo instead.
        if (mediaTrack != null && !mediaTrack.isVideo()) {
            Logging.e(TAG, "Can not set audio track by setVideoTrack !");
            return;
        }
        mVideoTrack = mediaTrack;
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "id", getForwardJobId());
        JsonUtils.put(jsonObject, "publishUrl", getPublishUrlInternal());
        // True only when audio is set and video is not; with no tracks at all it is false.
        JsonUtils.put(jsonObject, "audioOnly", getAudioTrack() != null && getVideoTrack() == null);
        // The tracks key is left out when neither track is set; otherwise audio comes before
        // video, each as an object holding only its track id.
        if (mAudioTrack != null || mVideoTrack != null) {
            JSONArray tracks = new JSONArray();
            if (mAudioTrack != null) {
                JSONObject track = new JSONObject();
                JsonUtils.put(track, "trackid", mAudioTrack.getTrackId());
                tracks.put(track);
            }
            if (mVideoTrack != null) {
                JSONObject track = new JSONObject();
                JsonUtils.put(track, "trackid", mVideoTrack.getTrackId());
                tracks.put(track);
            }
            JsonUtils.put(jsonObject, "tracks", tracks);
        }
        Logging.i(TAG, "QNForwardJob json : " + jsonObject.toString());
        return jsonObject;
    }

    private String getPublishUrlInternal() {
        // The flag is appended as a query parameter: "s" becomes "s?internal=true", while "s?k=1"
        // already has a query and becomes "s?k=1&internal=true". The publish URL must be set
        // before this runs, since contains is called on it.
        String paramSign = getPublishUrl().contains("?") ? "&internal=" : "?internal=";
        return getPublishUrl() + paramSign + getInternalForward();
    }
}
