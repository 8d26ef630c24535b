/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): keeps an interstitial loaded and decides
 * when one may be shown between two scenes. Unless forced, an interstitial is not shown in the
 * first adDelayFirstInterstitialCallSec after start nor within adFullScreenTimespan of the last
 * one (seconds; from the grid, 30 and 300 when the grid has none).
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;

public class InterstitialFetchManager {
    private static final String TAG = "InterstitialFetchManager";

    /** The grid's full-page ad pacing, read from the stored grid response. */
    public static class Pacing implements NonObfuscatable {
        public static class Ad implements NonObfuscatable {
            public long adDelayFirstInterstitialCallSec = 30;
        }

        public long adFullScreenTimespan = 300;
        public Ad ad = new Ad();
    }

    private final FullpageAdManager interstitials;
    private Activity activity;
    private long startTime = SystemClock.elapsedRealtime();
    private long lastShownTime = -1;

    public InterstitialFetchManager(FullpageAdManager interstitials) {
        this.interstitials = interstitials;
    }

    /** The activity ads are loaded and shown in; the start of the first-interstitial delay. */
    public void start(Activity activity) {
        this.activity = activity;
        startTime = SystemClock.elapsedRealtime();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void startFetchingInterstitials() {
        interstitials.setRefetchAfterClose(true);
        if (activity != null) {
            interstitials.fetch(activity);
        }
    }

    /**
     * @param forced true to show regardless of the pacing
     * @return whether an interstitial is being shown
     */
    public boolean showInterstitial(String screenFrom, String screenTo, boolean forced) {
        if (activity == null || !interstitials.isLoaded()) {
            Log.d(TAG, "no interstitial loaded (" + screenFrom + " -> " + screenTo + ")");
            if (activity != null) {
                interstitials.fetch(activity);
            }
            return false;
        }
        if (!forced && !pacingAllows(activity)) {
            return false;
        }
        lastShownTime = SystemClock.elapsedRealtime();
        interstitials.show(activity);
        return true;
    }

    private boolean pacingAllows(Context context) {
        Pacing pacing = null;
        try {
            pacing = Util.JSONToObj(context, "jsonResponse", Pacing.class);
        } catch (IOException e) {
            Log.d(TAG, "no grid pacing: " + e);
        }
        if (pacing == null) {
            pacing = new Pacing();
        }
        long now = SystemClock.elapsedRealtime();
        if (now - startTime < pacing.ad.adDelayFirstInterstitialCallSec * 1000) {
            Log.d(TAG, "too soon after start for an interstitial");
            return false;
        }
        if (lastShownTime >= 0 && now - lastShownTime < pacing.adFullScreenTimespan * 1000) {
            Log.d(TAG, "too soon after the last interstitial");
            return false;
        }
        return true;
    }
}
