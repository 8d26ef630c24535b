/*
 * Either a JSON string on success, or failure text with a code.
 */
package com.ixtenix.talkingfriends.bradedex.listener;

public interface VerificationResultCallBack {
    void onSuccess(String json);

    void onFail(String content, int code);
}
