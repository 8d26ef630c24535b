/*
 * Stand-in for the legacy rewarded-clips service (used only when the grid forces the legacy ads
 * path; rewarded video normally goes through the ads mediation, com.ixtenix.ads). There is no
 * clip network on this host: no clip ever loads, so none is shown and nothing is rewarded.
 */
package com.ixtenix.talkingfriends.clips;

import android.util.Log;

public class ClipManager {
    private static final String TAG = "ClipManager";

    public void setup() {
        Log.d(TAG, "setup: no clip network on this host");
    }

    public void loadClip() {
        Log.d(TAG, "loadClip: no clip network on this host");
    }

    /** false: no clip ever loads */
    public boolean haveClip() {
        return false;
    }

    public void showClip() {
        Log.i(TAG, "showClip: no clip loaded");
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
