/*
 * Once the video is prepared, scales the view to keep the video's aspect ratio and mutes the
 * player.
 */
package app.call

import android.media.MediaPlayer
import android.widget.VideoView

internal class VideoScaleListener constructor(val videoView: VideoView): MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer?) {
        // 等比放大视频，不等比就是拉伸播放动画
        val scale = mp!!.videoWidth.toFloat() / mp.videoHeight / (videoView.getWidth().toFloat() / videoView.getHeight())
        if (scale >= 1f) {
            videoView.scaleX = scale
        } else {
            videoView.scaleY = 1 / scale
        }

        //不播放声音
        mp.setVolume(0F, 0F);
    }

}
