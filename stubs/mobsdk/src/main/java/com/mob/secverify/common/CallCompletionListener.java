// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the per-call step statistics; nothing is recorded or sent here.
package com.mob.secverify.common;

import com.mob.secverify.pure.exception.VerifyException;

public class CallCompletionListener {
    public CallCompletionListener asPreVerify() { return this; }
    public CallCompletionListener asVerify() { return this; }
    public CallCompletionListener nextStep() { return this; }
    public CallCompletionListener addStep(String step) { return this; }
    public CallCompletionListener markCache() { return this; }
    public CallCompletionListener setError(VerifyException e) { return this; }
    public CallCompletionListener setError(int code, VerifyException e) { return this; }
    public void submit() { }
}
