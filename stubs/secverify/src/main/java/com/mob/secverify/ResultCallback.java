// Stand-in for MobTech SecVerify (not served on Maven Central): a caller's handlers for one step's result.
package com.mob.secverify;

import com.mob.secverify.exception.VerifyException;

public interface ResultCallback<R> {
    /** The caller registers its handlers on {@code callback}. */
    void initCallback(Callback<R> callback);

    interface CompleteCallback<R> {
        void handle(R result);
    }

    interface ErrorCallback {
        void handle(VerifyException e);
    }

    /** Holds the handlers that a caller registers. */
    class Callback<R> {
        CompleteCallback<R> complete;
        ErrorCallback error;

        public void onComplete(CompleteCallback<R> complete) {
            this.complete = complete;
        }

        public void onFailure(ErrorCallback error) {
            this.error = error;
        }
    }
}
