/*
 * Receives the new banner height; callers are annotated to use the UI thread.
 */
package com.ixtenix.talkingfriends.gui;

import android.support.annotation.UiThread;

@UiThread
public interface OnBannerHeightChangeListener {
    void onBannerHeightChange(int height);
}
