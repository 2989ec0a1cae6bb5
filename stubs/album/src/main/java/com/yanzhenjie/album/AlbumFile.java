// Stand-in for Album (its served build needs the old support libraries): one image or video of the device's media store.
package com.yanzhenjie.album;

public class AlbumFile {
    private final String path;

    public AlbumFile(String path) {
        this.path = path;
    }

    public String getPath() { return path; }
}
