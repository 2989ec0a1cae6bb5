// Stand-in for Album (its served build needs the old support libraries): the entry to the image and video pickers and the camera.
package com.yanzhenjie.album;

import android.content.Context;

import com.yanzhenjie.album.api.Camera;
import com.yanzhenjie.album.api.Choice;
import com.yanzhenjie.album.app.AlbumActivity;

public final class Album {
    private static AlbumConfig albumConfig;

    private Album() {
    }

    public static void initialize(AlbumConfig config) {
        albumConfig = config;
    }

    public static AlbumConfig getAlbumConfig() {
        if (albumConfig == null) albumConfig = AlbumConfig.newBuilder(null).build();
        return albumConfig;
    }

    public static Choice image(Context context) {
        return new Choice(context, AlbumActivity.FUNCTION_IMAGE);
    }

    public static Choice video(Context context) {
        return new Choice(context, AlbumActivity.FUNCTION_VIDEO);
    }

    public static Camera camera(Context context) {
        return new Camera(context);
    }
}
