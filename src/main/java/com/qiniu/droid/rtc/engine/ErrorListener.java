/*
 * Callback that receives an error as an OperationResult.
 */
package com.qiniu.droid.rtc.engine;

public interface ErrorListener {
    void onError(OperationResult result);
}
