/*
 * Holds pixel-format code constants; the only one defined is NV21, as 2.
 */
package com.qiniu.droid.rtc;

public class QNFourCC {
    public static final int FOURCC_NV21 = 2;
}
