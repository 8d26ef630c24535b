/*
 * Stand-in for the quanorix SDK: receives the result of a third-party (channel) real-name report (thirdVerificationInfo, thirdVerificationPi).
 */
package com.quanorix.listener;

public interface ThirdVerificationResultListener {
    void onSuccess(String json);

    void onFail(String message, int code);
}
