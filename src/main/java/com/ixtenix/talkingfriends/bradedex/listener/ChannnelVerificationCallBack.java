/*
 * Success passes a JSON string; failure passes a message and a code.
 */
package com.ixtenix.talkingfriends.bradedex.listener;

public interface ChannnelVerificationCallBack {
    void onSuccess(String json);

    void onFail(String content, int code);
}
