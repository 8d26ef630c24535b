/*
 * Stand-in for the Xiaomi ad mediation SDK: requests full-screen interstitials for one ad slot.
 * This host has no ad network, so every request is filled with a plain placeholder ad
 * (MMFullScreenInterstitialAd). A request without the activity to show in fails.
 */
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.PlaceholderAd;

public class MMAdFullScreenInterstitial {
    private static final String TAG = "MMAdSdk";

    public interface FullScreenInterstitialAdListener {
        void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad);

        void onFullScreenInterstitialAdLoadError(MMAdError error);
    }

    private final String slotId;

    public MMAdFullScreenInterstitial(Activity activity, String slotId) {
        this.slotId = slotId;
    }

    public void onCreate() {
        Log.d(TAG, "full-screen interstitial slot " + slotId);
    }

    public void load(final MMAdConfig config, final FullScreenInterstitialAdListener listener) {
        PlaceholderAd.answer(new Runnable() {
            @Override
            public void run() {
                if (config.getInsertActivity() == null) {
                    listener.onFullScreenInterstitialAdLoadError(
                            new MMAdError(PlaceholderAd.ERROR_NO_ACTIVITY, "no insert activity"));
                } else {
                    listener.onFullScreenInterstitialAdLoaded(new MMFullScreenInterstitialAd());
                }
            }
        });
    }
}
