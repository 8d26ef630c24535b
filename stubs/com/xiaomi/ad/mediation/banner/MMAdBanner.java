/*
 * Stand-in for the Xiaomi ad mediation SDK: requests banners for one ad slot. This host has no ad
 * network, so every request is filled with a plain placeholder banner (MMBannerAd).
 */
package com.xiaomi.ad.mediation.banner;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.PlaceholderAd;

public class MMAdBanner {
    private static final String TAG = "MMAdSdk";

    public interface BannerAdListener {
        void onBannerAdLoaded(MMBannerAd ad);

        void onBannerAdLoadError(MMAdError error);
    }

    private final String slotId;

    public MMAdBanner(Activity activity, String slotId) {
        this.slotId = slotId;
    }

    public void onCreate() {
        Log.d(TAG, "banner slot " + slotId);
    }

    public void load(MMAdConfig config, final BannerAdListener listener) {
        PlaceholderAd.answer(new Runnable() {
            @Override
            public void run() {
                listener.onBannerAdLoaded(new MMBannerAd());
            }
        });
    }
}
