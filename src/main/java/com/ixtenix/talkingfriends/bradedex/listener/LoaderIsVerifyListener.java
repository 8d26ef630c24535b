/*
 * Gives two flags, verificationOpen and verify, once a load succeeds.
 */
package com.ixtenix.talkingfriends.bradedex.listener;

public interface LoaderIsVerifyListener {
    void onLoaderSuccess(boolean verificationOpen, boolean verify);
}
