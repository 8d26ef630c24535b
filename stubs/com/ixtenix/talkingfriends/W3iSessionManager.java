/*
 * Stand-in for the offerwall session tracker (the offer network counts app sessions so offers can
 * be credited). There is no offer network on this host, so there is no session to report.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.util.Log;

public class W3iSessionManager {
    private static final String TAG = "W3iSessionManager";

    public W3iSessionManager(Activity activity) {
    }

    public void onResume() {
        Log.d(TAG, "no offer network session on this host");
    }

    public void onPause() {
    }
}
