/*
 * One raw video frame: byte buffer, size, rotation and nanosecond timestamp.
 */
package com.qiniu.droid.rtc;

public class QNVideoFrame {
    public byte[] buffer;
    public int width;
    public int height;
    public int rotation;
    public long timestampNs;
}
