/*
 * Stand-in for the legacy interstitial ad network (used only when the grid forces the legacy ads
 * path; interstitials normally go through the ads mediation, com.ixtenix.ads). It has no ad
 * network on this host, so no interstitial is ever loaded or shown.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Intent;

public class Interstitial {
    public Interstitial(AdManager.AdManagerCallback callback) {
    }

    /** @return whether an interstitial was shown: never, none is loaded */
    public boolean showAd() {
        return false;
    }

    /** The host may ignore its one-interstitial-per-session rule: no, never. */
    public boolean shouldIgnoreOnePerSessionRule() {
        return false;
    }

    /** @return true when the activity result came back from an interstitial screen: never */
    public boolean hasReturned(Intent data) {
        return false;
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }
}
