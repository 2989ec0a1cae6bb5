// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the privacy-policy state (0: accepted); no policy dialog is part of this build.
package com.mob.secverify.pure.errors;

public class PolicyChecker {
    private PolicyChecker() {
    }

    public static int getStatus() {
        return 0;
    }
}
