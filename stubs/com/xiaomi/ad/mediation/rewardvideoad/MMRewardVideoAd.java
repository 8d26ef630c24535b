/*
 * Stand-in for the Xiaomi ad mediation SDK: a loaded rewarded video. It plays once, as a plain
 * placeholder over the whole screen counting down VIDEO_SECONDS. Only a video watched to the end
 * is complete and earns the reward; closing it before (the skip button or back) skips it. A tap
 * on the video counts as a click.
 */
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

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

    private final MMAdReward reward;
    private RewardVideoAdInteractionListener listener;
    private boolean shown;
    private boolean complete;
    private int secondsLeft;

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
        final MMRewardVideoAd ad = this;
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        final TextView body = PlaceholderAd.body(activity, PlaceholderAd.COLOR_REWARD_VIDEO, "", 28);
        body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(ad);
                }
            }
        });
        root.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        final TextView close = PlaceholderAd.closeButton(activity, "跳过");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.addView(close);

        secondsLeft = VIDEO_SECONDS;
        body.setText("广告\n奖励视频 " + secondsLeft);
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                secondsLeft--;
                if (secondsLeft > 0) {
                    body.setText("广告\n奖励视频 " + secondsLeft);
                    PlaceholderAd.answerDelayed(this, 1000);
                    return;
                }
                complete = true;
                body.setText("广告\n奖励已获得");
                close.setText("关闭");
                if (listener != null) {
                    listener.onAdVideoComplete(ad);
                    listener.onAdReward(ad, reward);
                }
            }
        };
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                PlaceholderAd.cancel(tick);
                if (listener == null) {
                    return;
                }
                if (!complete) {
                    listener.onAdVideoSkipped(ad);
                }
                listener.onAdClosed(ad);
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onAdShown(ad);
        }
        PlaceholderAd.answerDelayed(tick, 1000);
    }

    private void error(int code, String message) {
        if (listener != null) {
            listener.onAdError(this, new MMAdError(code, message));
        }
    }
}
