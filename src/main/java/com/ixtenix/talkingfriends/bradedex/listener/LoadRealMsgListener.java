/*
 * A single argument-free callback signalling that a load succeeded.
 */
package com.ixtenix.talkingfriends.bradedex.listener;

public interface LoadRealMsgListener {
    void onLoadSuccess();
}
