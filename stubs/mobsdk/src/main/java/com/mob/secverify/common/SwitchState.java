// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the no-UI sign-in switch (on) and whether the last call completed.
package com.mob.secverify.common;

public class SwitchState {
    private static volatile boolean completed;

    private SwitchState() {
    }

    public static boolean isEnabled() {
        return true;
    }

    public static void setCompleted(boolean completed) {
        SwitchState.completed = completed;
    }
}
