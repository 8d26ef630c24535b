/*
 * UI-thread callbacks for a rewarded video starting to load, finishing loading and being shown.
 */
package com.ixtenix.talkingfriends.gui;

import android.support.annotation.UiThread;

public interface RewardedVideo {

    @UiThread
    void onRewardedVideoStartedLoading();

    @UiThread
    void onRewardedVideoLoaded();

    @UiThread
    void onRewardedVideoShown();
}
