// Stand-in for MobTech SecVerify (not served on Maven Central): a caller's handlers for the verify step.
package com.mob.secverify;

import com.mob.secverify.datatype.VerifyResult;

public interface VerifyResultCallback {
    void initCallback(VerifyCallCallback callback);

    interface CancelCallback {
        void handle();
    }

    class VerifyCallCallback extends ResultCallback.Callback<VerifyResult> {
        CancelCallback cancel;

        public void onCancel(CancelCallback cancel) {
            this.cancel = cancel;
        }
    }
}
