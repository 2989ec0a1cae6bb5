/*
 * Carries an integer error code and a message from an engine operation, where a code of zero means
 * success and toString puts both into one bracketed string.
 */
package com.qiniu.droid.rtc.engine;

public class OperationResult {
    public int errorCode;
    public String errorMessage;

    public OperationResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isSuccess() {
        // Any nonzero code, negative values included, counts as failure.
        return getErrorCode() == 0;
    }

    @Override
    public String toString() {
        return "[ ErrorCode: " + errorCode + ", ErrorMessage : " + errorMessage + " ]";
    }
}
