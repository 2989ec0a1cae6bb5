// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): a pre-verify result, valid for a while.
package com.mob.secverify.pure.entity;

public class PreVerifyResult {
    /** How long a pre-verify result stays valid, in milliseconds. */
    private static final long VALID_FOR = 60_000;

    private final String securityPhone;
    private final String operator;
    private final long expireAt = System.currentTimeMillis() + VALID_FOR;

    public PreVerifyResult(String securityPhone, String operator) {
        this.securityPhone = securityPhone;
        this.operator = operator;
    }

    public String getSecurityPhone() { return securityPhone; }
    public String getOperator() { return operator; }
    public long getExpireAt() { return expireAt; }
}
