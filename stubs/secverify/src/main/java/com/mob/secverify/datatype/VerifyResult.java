// Stand-in for MobTech SecVerify (not served on Maven Central): the operator token of a successful verify.
package com.mob.secverify.datatype;

public class VerifyResult {
    private final String token;
    private final String opToken;
    private final String operator;

    public VerifyResult(String token, String opToken, String operator) {
        this.token = token;
        this.opToken = opToken;
        this.operator = operator;
    }

    public String getToken() { return token; }
    public String getOpToken() { return opToken; }
    public String getOperator() { return operator; }
}
