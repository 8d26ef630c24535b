/*
 * Stand-in for the Xiaomi ad mediation SDK: requests rewarded videos for one ad slot. This host
 * has no ad network, so every request is filled with a plain placeholder video (MMRewardVideoAd).
 * A request without the activity to play in fails.
 */
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.PlaceholderAd;

public class MMAdRewardVideo {
    private static final String TAG = "MMAdSdk";

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoaded(MMRewardVideoAd ad);

        void onRewardVideoAdLoadError(MMAdError error);
    }

    private final String slotId;

    public MMAdRewardVideo(Activity activity, String slotId) {
        this.slotId = slotId;
    }

    public void onCreate() {
        Log.d(TAG, "reward video slot " + slotId);
    }

    public void load(final MMAdConfig config, final RewardVideoAdListener listener) {
        PlaceholderAd.answer(new Runnable() {
            @Override
            public void run() {
                if (config.getRewardVideoActivity() == null) {
                    listener.onRewardVideoAdLoadError(new MMAdError(PlaceholderAd.ERROR_NO_ACTIVITY, "no reward video activity"));
                } else {
                    listener.onRewardVideoAdLoaded(new MMRewardVideoAd(new MMAdReward()));
                }
            }
        });
    }
}
