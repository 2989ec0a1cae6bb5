// Stand-in for MobSDK (not served on Maven Central): the cause of a failure when the user has not accepted the privacy policy.
package com.mob.commons.dialog;

public class PolicyThrowable extends Throwable {
    public PolicyThrowable() {
        super("privacy policy not accepted");
    }
}
