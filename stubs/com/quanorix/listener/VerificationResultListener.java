/*
 * Stand-in for the quanorix SDK: receives the result of the SDK's own real-name screen (startVerifyActivity).
 */
package com.quanorix.listener;

public interface VerificationResultListener {
    void onSuccess(String json);

    void onFail(String message, int code);
}
