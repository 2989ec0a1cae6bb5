// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): a cached operator access code with its masked phone number.
package com.mob.secverify.datatype;

public class AccessCode {
    private final String securityPhone;
    private final long expireAt;
    private final boolean ch;

    public AccessCode(String securityPhone, long expireAt, boolean ch) {
        this.securityPhone = securityPhone;
        this.expireAt = expireAt;
        this.ch = ch;
    }

    public String getSecurityPhone() { return securityPhone; }
    public long getExpireAt() { return expireAt; }
    /** Whether the code may be used without asking the operator again. */
    public boolean isCh() { return ch; }
}
