/*
 * Once the MediaPlayer is prepared, watches its info events and makes the PlayerView's background
 * fully transparent when the first video frame renders, so the video shows.
 */
package app.widget;

import android.media.MediaPlayer;

import com.netease.nis.quicklogin.view.PlayerView;

public class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {

    public final PlayerView playerView;

    public PlayerPreparedListener(PlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    //设置视频开始播放出，设置背景透明
                    playerView.setBackgroundColor(0x00000000);
                }
                // Returns true for every info event, marking each one as handled.
                return true;
            }
        });
    }

}
