// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): whether a cached access code belongs to another SIM than now; no SIM changes here.
package com.mob.secverify.common;

import com.mob.secverify.datatype.AccessCode;

public class AccessCodeHelper {
    private AccessCodeHelper() {
    }

    public static boolean isChanged(AccessCode accessCode) {
        return false;
    }
}
