// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the error kinds, with code and message, that the error mapper tells apart.
package com.mob.secverify.exception;

public enum VerifyErr {
    C_ONE_KEY_OBTAIN_OPERATOR_CONFIG_ERR(6119001, "operator config error"),
    C_NO_SIM(6119002, "no SIM card"),
    C_UNSUPPORTED_OPERATOR(6119003, "unsupported operator"),
    C_ONE_KEY_OBTAIN_OPERATOR_ACCESS_CODE_ERR(6119004, "operator access code error"),
    C_ONE_KEY_OBTAIN_OPERATOR_ACCESS_TOKEN_ERR(6119005, "operator access token error");

    private final int code;
    private final String message;

    VerifyErr(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
}
