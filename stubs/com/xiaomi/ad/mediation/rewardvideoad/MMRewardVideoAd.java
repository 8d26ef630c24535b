/*
 * Stand-in for the Xiaomi ad mediation SDK: a loaded rewarded video. It plays once, in the SDK's
 * own activity (MMRewardVideoActivity), counting down VIDEO_SECONDS. Only a video watched to the
 * end is complete and earns the reward; closing it before (the skip button or back) skips it.
 */
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;
import android.content.Intent;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.PlaceholderAd;

public class MMRewardVideoAd {
    /** Length of the placeholder video. */
    public static final int VIDEO_SECONDS = 5;

    public interface RewardVideoAdInteractionListener {
        void onAdShown(MMRewardVideoAd ad);

        void onAdClicked(MMRewardVideoAd ad);

        void onAdError(MMRewardVideoAd ad, MMAdError error);

        void onAdVideoComplete(MMRewardVideoAd ad);

        void onAdClosed(MMRewardVideoAd ad);

        void onAdReward(MMRewardVideoAd ad, MMAdReward reward);

        void onAdVideoSkipped(MMRewardVideoAd ad);
    }

    /** The video that MMRewardVideoActivity is starting to play. */
    static MMRewardVideoAd playing;

    private final MMAdReward reward;
    private RewardVideoAdInteractionListener listener;
    private boolean shown;

    MMRewardVideoAd(MMAdReward reward) {
        this.reward = reward;
    }

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        if (shown) {
            error(PlaceholderAd.ERROR_ALREADY_SHOWN, "video already shown");
            return;
        }
        if (activity == null || activity.isFinishing()) {
            error(PlaceholderAd.ERROR_NO_ACTIVITY, "no activity to play in");
            return;
        }
        shown = true;
        playing = this;
        activity.startActivity(new Intent(activity, MMRewardVideoActivity.class));
        if (listener != null) {
            listener.onAdShown(this);
        }
    }

    void clicked() {
        if (listener != null) {
            listener.onAdClicked(this);
        }
    }

    void completed() {
        if (listener != null) {
            listener.onAdVideoComplete(this);
            listener.onAdReward(this, reward);
        }
    }

    void closed(boolean complete) {
        if (listener == null) {
            return;
        }
        if (!complete) {
            listener.onAdVideoSkipped(this);
        }
        listener.onAdClosed(this);
    }

    private void error(int code, String message) {
        if (listener != null) {
            listener.onAdError(this, new MMAdError(code, message));
        }
    }
}
