// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the per-call step statistics; nothing is recorded or sent here.
package com.mob.secverify.common;

import com.mob.secverify.pure.exception.VerifyException;

public class CallTracker {
    public CallTracker asPreVerify() { return this; }
    public CallTracker asVerify() { return this; }
    public CallTracker nextStep() { return this; }
    public CallTracker addStep(String step) { return this; }
    public CallTracker markCache() { return this; }
    public CallTracker setError(VerifyException e) { return this; }
    public CallTracker setError(int code, VerifyException e) { return this; }
    public void submit() { }
}
