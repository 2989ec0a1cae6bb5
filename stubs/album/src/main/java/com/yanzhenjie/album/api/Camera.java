// Stand-in for Album (its served build needs the old support libraries): takes a picture through the platform's capture intent.
package com.yanzhenjie.album.api;

import android.content.Context;
import android.content.Intent;

import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.app.AlbumActivity;

public class Camera {
    private final Context context;
    private Action<String> result;
    private Action<String> cancel;

    public Camera(Context context) {
        this.context = context;
    }

    public Camera image() {
        return this;
    }

    public Camera onResult(Action<String> result) {
        this.result = result;
        return this;
    }

    public Camera onCancel(Action<String> cancel) {
        this.cancel = cancel;
        return this;
    }

    public void start() {
        AlbumActivity.sCameraResult = result;
        AlbumActivity.sCancel = cancel;
        context.startActivity(new Intent(context, AlbumActivity.class)
                .putExtra(AlbumActivity.KEY_FUNCTION, AlbumActivity.FUNCTION_CAMERA));
    }
}
