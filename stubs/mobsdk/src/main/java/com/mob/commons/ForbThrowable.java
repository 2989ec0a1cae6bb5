// Stand-in for MobSDK (not served on Maven Central): the cause of a failure when the vendor has barred the app.
package com.mob.commons;

public class ForbThrowable extends Throwable {
    public ForbThrowable() {
        super("forbidden");
    }
}
