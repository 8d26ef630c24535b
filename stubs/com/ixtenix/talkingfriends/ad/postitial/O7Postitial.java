/*
 * Stand-in for the postitial service (a full-page ad shown when the player leaves the app). It has
 * no ad source on this host, so no postitial is ever retrieved or shown.
 */
package com.ixtenix.talkingfriends.ad.postitial;

import android.app.Activity;
import android.util.Log;

public class O7Postitial {
    private static final String TAG = "O7Postitial";

    /**
     * When true, back sends the app to the home screen instead of finishing it, so a postitial can
     * be shown on leaving. Off: there is no postitial to show.
     */
    public static boolean beAndroidCompliant = false;

    /** There is no postitial to ask the host about. */
    public static void setupCallback(PostitialCallback postitialCallback) {
    }

    public static void setup(Activity activity) {
        Log.d(TAG, "setup: no postitial source on this host");
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
