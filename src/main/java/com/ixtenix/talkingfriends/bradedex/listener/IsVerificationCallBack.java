/*
 * Success hands over a JSON string; failure hands over text and a code.
 */
package com.ixtenix.talkingfriends.bradedex.listener;

public interface IsVerificationCallBack {
    void onSuccess(String json);

    void onFail(String content, int code);
}
