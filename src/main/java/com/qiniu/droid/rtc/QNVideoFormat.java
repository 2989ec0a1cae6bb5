/*
 * A video size and frame rate, set by the constructor but left as public, writable fields.
 */
package com.qiniu.droid.rtc;

public class QNVideoFormat {
    public int width;
    public int height;
    public int frameRate;

    public QNVideoFormat(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
