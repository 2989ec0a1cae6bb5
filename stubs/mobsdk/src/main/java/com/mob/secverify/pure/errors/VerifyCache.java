// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the cache of the last pre-verify result and access code, the operator, and the no-UI switch (on).
package com.mob.secverify.pure.errors;

import com.mob.secverify.datatype.AccessCode;
import com.mob.secverify.pure.entity.PreVerifyResult;

public class VerifyCache {
    private static final VerifyCache instance = new VerifyCache();
    private volatile PreVerifyResult preVerifyResult;
    private volatile AccessCode accessCode;
    private volatile String operator;

    public static VerifyCache getInstance() {
        return instance;
    }

    public boolean isSwitchOn() { return true; }
    public PreVerifyResult getPreVerifyResult() { return preVerifyResult; }
    public void setPreVerifyResult(PreVerifyResult result) { preVerifyResult = result; }
    public AccessCode getAccessCode() { return accessCode; }
    public void setAccessCode(AccessCode accessCode) { this.accessCode = accessCode; }
    public String getOperator() { return operator; }
    public void setOperator(String operator) { this.operator = operator; }
}
