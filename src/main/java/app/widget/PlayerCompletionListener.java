/*
 * Restarts playback of the given PlayerView each time its MediaPlayer completes, but only while
 * the view's field a is true.
 */
package app.widget;

import android.media.MediaPlayer;

import com.netease.nis.quicklogin.view.PlayerView;

public class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {

    public final PlayerView playerView;

    public PlayerCompletionListener(PlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playerView.a) {
            //重播
            playerView.start();
        }
    }

}
