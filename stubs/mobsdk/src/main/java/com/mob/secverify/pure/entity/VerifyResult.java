// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): a verify result: the masked phone number, the operator token and the operator, then the sign-in token.
package com.mob.secverify.pure.entity;

public class VerifyResult {
    private final String securityPhone;
    private final String opToken;
    private final String operator;
    private String token;

    public VerifyResult(String securityPhone, String opToken, String operator) {
        this.securityPhone = securityPhone;
        this.opToken = opToken;
        this.operator = operator;
    }

    public String getSecurityPhone() { return securityPhone; }
    public String getOpToken() { return opToken; }
    public String getOperator() { return operator; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
}
