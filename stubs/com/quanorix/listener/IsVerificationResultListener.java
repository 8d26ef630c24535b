/*
 * Stand-in for the quanorix SDK: receives the answer to a real-name state query (isRealNameVerification, getVerificationInfo): the server JSON, or a failure.
 */
package com.quanorix.listener;

public interface IsVerificationResultListener {
    void onSuccess(String json);

    void onFail(String message, int code);
}
