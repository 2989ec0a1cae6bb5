// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): which operators the server config marks unsupported (1) — none here.
package com.mob.secverify.common;

public class ResHelper {
    private ResHelper() {
    }

    /** Flags for CTCC, CUCC and CMCC, in that order. */
    public static int[] getOperatorFlags() {
        return new int[3];
    }
}
