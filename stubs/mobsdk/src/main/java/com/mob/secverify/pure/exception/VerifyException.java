// Stand-in for MobTech SecVerify's internals (not served on Maven Central; the sign-in service is not rebuilt): a failure of the no-UI core, with its code.
package com.mob.secverify.pure.exception;

public class VerifyException extends Exception {
    private final int code;

    public VerifyException(int code, String message) {
        super(message);
        this.code = code;
    }

    public VerifyException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public VerifyException(VerifyErr err) {
        this(err.getCode(), err.getMessage());
    }

    public VerifyException(VerifyErr err, Throwable cause) {
        this(err.getCode(), err.getMessage(), cause);
    }

    /** Wraps another failure; a SecVerify failure keeps its code. */
    public VerifyException(Throwable cause) {
        this(cause instanceof com.mob.secverify.exception.VerifyException
                ? ((com.mob.secverify.exception.VerifyException) cause).getCode() : 6119000, String.valueOf(cause.getMessage()), cause);
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "VerifyException{code=" + code + ", message=" + getMessage() + "}";
    }
}
