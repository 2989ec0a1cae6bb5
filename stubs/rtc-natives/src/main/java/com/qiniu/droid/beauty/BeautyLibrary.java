// Stand-in for the SDK's native beauty library (not served): it is never available here.
package com.qiniu.droid.beauty;

public class BeautyLibrary {
    public static boolean available = false;
}
