/*
 * Combines hashes by multiplying the running hash by 37 and adding the next hash, going into
 * arrays at any depth. For example, appendHash(1, new int[]{2, 3}) gives 37*1 + 2 = 39, then 37*39
 * + 3 = 1446.
 */
package com.qiniu.droid.rtc.util;

import java.lang.reflect.Array;

public final class HashUtils {

    public static int scramble(int hash) {
        return 37 * hash;
    }

    public static int mixHash(int hash, int mixIn) {
        return scramble(hash) + mixIn;
    }

    public static boolean isArray(Object value) {
        return value.getClass().isArray();
    }

    public static int appendHash(int hash, Object value) {
        // null adds 0. An empty array leaves the hash unchanged, and the null check must run
        // before isArray, which calls getClass.
        if (null == value) {
            return mixHash(hash, 0);
        } else if (!isArray(value)) {
            return mixHash(hash, value.hashCode());
        } else {
            int n = Array.getLength(value);
            for (int i = 0; i < n; ++i) {
                hash = appendHash(hash, Array.get(value, i));
            }
            return hash;
        }
    }
}
