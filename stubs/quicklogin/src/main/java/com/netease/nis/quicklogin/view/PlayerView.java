// Stand-in for NetEase Yidun QuickLogin (not served on Maven Central): the background video, played by the platform's VideoView, with a loading image behind it.
package com.netease.nis.quicklogin.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.VideoView;

public class PlayerView extends VideoView {
    /** Whether the video starts again when it ends. */
    public boolean a = true;
    /** Resource id of the loading image; 0 when it is a drawable or none. */
    public int b;

    public PlayerView(Context context) {
        super(context);
    }

    public void setLoadingImageResId(int resId) {
        b = resId;
        setBackgroundResource(resId);
    }

    public void setLoadingImageResId(Drawable drawable) {
        b = 0;
        setBackground(drawable);
    }
}
