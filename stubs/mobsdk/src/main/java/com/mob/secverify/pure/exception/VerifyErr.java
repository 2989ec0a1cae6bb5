// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): the error kinds, with code and message, that the no-UI core reports.
package com.mob.secverify.pure.exception;

public enum VerifyErr {
    C_ONE_KEY_OBTAIN_OPERATOR_CONFIG_ERR(6119001, "operator config error"),
    C_NO_SIM(6119002, "no SIM card"),
    C_UNSUPPORTED_OPERATOR(6119003, "unsupported operator"),
    C_ONE_KEY_OBTAIN_OPERATOR_ACCESS_TOKEN_ERR(6119005, "operator access token error"),
    C_RESPONSE_DATA_ABNORMAL(6119006, "abnormal response data"),
    C_NOUI_SWITCH_OFF(6119007, "no-UI sign-in is switched off");

    private final int code;
    private final String message;

    VerifyErr(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
}
