/*
 * Callback pair that reports whether a Facebook share succeeded or failed.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

public interface FacebookSharingFeedback {
    public void onShared();
    public void onError();
}
