/*
 * Stand-in for the legacy banner ad manager (used only when the grid forces the legacy ads path;
 * banners normally go through the ads mediation, com.ixtenix.ads). It has no ad network on this
 * host, so there is never a banner to show. It also declares what the legacy ad code asks of the
 * host activity.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ads.AdvertisingIdInfo;
import com.ixtenix.funnetworks.ads.AdvertisingIdUtils;
import com.ixtenix.talkingfriends.W3iSessionManager;

import java.util.Set;

public class AdManager {
    private static final String TAG = "AdManager";

    /** Whether banners are fitted to the banner height rather than the screen width. */
    private static boolean fitHeight;
    /** 1 passed, 2 failed, 0 unknown. */
    private static int ageGateState;
    private static int yearOfBirth;

    /** What the legacy ad code asks of the host activity. */
    public interface AdManagerCallback {
        Interstitial getInterstitial();

        W3iSessionManager getW3iSessionManager();

        void incMenuDisabled();

        void decMenuDisabled();

        void softPause();

        void softResume();

        void setupBackground(boolean darken);

        String getPreferencesName();

        SharedPreferences getPreferences();

        String getSharedPreferencesName();

        void houseAdClicked();

        void setOnBackPressedListener(OnBackPressedListener listener);

        void addOnBackPressedListener(OnBackPressedListener listener);

        void removeOnBackPressedListener(OnBackPressedListener listener);

        void addOnWindowFocusChangedListener(OnWindowFocusChangedListener listener);

        void removeOnWindowFocusChangedListener(OnWindowFocusChangedListener listener);

        void addStartActivityIntercept(StartActivityIntercept startActivityIntercept);

        void removeStartActivityIntercept(StartActivityIntercept startActivityIntercept);

        void addFindContentIntercept(FindContentIntercept findContentIntercept);

        void removeFindContentIntercept(FindContentIntercept findContentIntercept);

        void removeOtherViews();

        boolean wardrobeItemExists(String name);

        void interstitialShown();

        void interstitialLoaded();

        boolean canShowInterstitial();

        boolean ignoreInterstitialLoadInterval();

        boolean positionInKeywords(String position, Set<String> originalKeywords);

        void clipLoaded(String provider);

        void logEvent(String eventName, Object... params);

        void logFirebaseEvent(String eventName, Bundle params);
    }

    public interface OnBackPressedListener {
        /** @return true when the press was consumed */
        boolean onBackPressed();
    }

    public interface OnWindowFocusChangedListener {
        void onWindowFocusChanged(boolean hasFocus);
    }

    public interface StartActivityIntercept {
        /** @return true when the intercept started the activity itself */
        boolean startActivityForResult(Intent intent, int requestCode);
    }

    public interface FindContentIntercept {
        /** @return the view to use as content, or null to keep the real one */
        View findContentView(ViewGroup content);
    }

    public static void fitHeight(boolean fit) {
        fitHeight = fit;
    }

    /** Whether the user limited ad tracking, as the advertising-id provider reports. */
    public static boolean isAdTrackingDisabled() {
        AdvertisingIdInfo info = AdvertisingIdUtils.getAdvertisingIdInfo();
        return info != null && info.isLimitAdTrackingEnabled();
    }

    /**
     * @param state 1 passed, 2 failed
     * @param yearOfBirth 0 when not known
     */
    public static void setAgeGateState(Activity activity, int state, int yearOfBirth) {
        AdManager.ageGateState = state;
        AdManager.yearOfBirth = yearOfBirth;
    }

    public void setMarketSpecificGridString(String gridString) {
        Log.d(TAG, "market grid " + gridString + "; no legacy ad network on this host");
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void showAds() {
        Log.d(TAG, "showAds: no legacy banner to show (fitHeight=" + fitHeight + ", age gate " + ageGateState
                + "/" + yearOfBirth + ")");
    }

    public void hideAds() {
    }
}
