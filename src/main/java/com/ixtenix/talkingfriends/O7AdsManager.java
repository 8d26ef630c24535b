/*
 * Wraps the O7Ads SDK for the app: it sets up interstitial, rewarded, banner and native ad handles
 * and forwards the SDK's callbacks to MainProxy. onCreate must run first, because it stores the
 * MainProxy, reads the stored legacy flag into the static USE_O7_ADS_LIBRARY, creates the listener
 * list, initialises the SDK and registers this object as the callback of every handle. onResume
 * reapplies debug provider choices and fetches a rewarded ad. Banners are shown into a container
 * whose layout changes drive the banner height notifications. setIsLegacyAdsProviderForced stores
 * the grid's legacy flag for the next onCreate.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7BannerAd;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7FullpageAd;
import com.ixtenix.ads.interfaces.O7NativeAd;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.ads.managers.BannerAdManager;
import com.ixtenix.ads.models.GridLegacyCheckPayload;
import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.gui.OnBannerHeightChangeListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class O7AdsManager implements O7AdCallbacks, O7SoftCallbacks, View.OnLayoutChangeListener {

    private static final String TAG = "O7AdsManager";

    private static final long APP_START_TIME = System.currentTimeMillis();
    private static final String KEY_IS_LEGACY_ADS_FORCED = "isLegacyGrid";
    /**
     * Fallback banner height in dp; getBannerHeightInPx scales it by display density, so 51 × 2.0
     * gives 102 px.
     */
    private static final int BANNER_CONTAINER_SIZE = 51;
    /**
     * Also read by CommonPreferences; it is true until onCreate replaces it with the negation of
     * the stored legacy flag.
     */
    public static boolean USE_O7_ADS_LIBRARY = true;

    private MainProxy main;


    private O7NativeAd mNativeAds;
    private O7FullpageAd mRewardedAds;

    private O7FullpageAd mInterstitialAds;
    private O7BannerAd mBannerAds;
    private FrameLayout mBannerContainer;

    /**
     * Points passed on with a completed rewarded ad in onAdClosed; 0 until setDefaultClipPoints is
     * called.
     */
    private int mDefaultClipPoints;
    private List<OnBannerHeightChangeListener> onBannerHeightChangeListeners;

    /**
     * Last reported height; because it starts at 0, a hidden banner triggers no first
     * notification, while a visible one does.
     */
    private int previousBannerHeightInPx = 0;

    public void onCreate(MainProxy main, O7EventLogger logger) {
        this.main = main;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(main);
        // The flag read here is written by setIsLegacyAdsProviderForced, so a grid change takes
        // effect only at a later onCreate.
        USE_O7_ADS_LIBRARY  = !sharedPreferences.getBoolean(KEY_IS_LEGACY_ADS_FORCED, false);

        Logger.debug(TAG, "Using new O7 Ads SDK Library: " + USE_O7_ADS_LIBRARY);

        // The list is created here, so adding or removing banner height listeners needs onCreate
        // to have run first.
        onBannerHeightChangeListeners = new LinkedList<>();
        // Providers are registered before O7Ads.init, and the handles are fetched only after init.
        registerAdProviders(main.getApplicationContext());

        O7Ads.init(main.getActivity(), logger, null);
        O7Ads.getInterstitialFetchManager().startFetchingInterstitials();

        mInterstitialAds = O7Ads.getInterstitials();
        mRewardedAds = O7Ads.getRewardedVideos();
        mBannerAds = O7Ads.getBanners();
        mNativeAds = O7Ads.getNativeAds();

        // All four handles report to this object; only interstitials and rewarded ads also get
        // soft pause and resume callbacks.
        mInterstitialAds.setCallback(this);
        mRewardedAds.setCallback(this);
        mBannerAds.setCallback(this);
        mNativeAds.setCallback(this);

        mInterstitialAds.setSoftCallback(this);
        mRewardedAds.setSoftCallback(this);
    }

    public void setAgeGateState(int defaultValue, int ageGateState) {
        O7Ads.setAgeGateState(AgeGateState.getAgeGateStateByValue(defaultValue), ageGateState);
    }

    public void setDefaultClipPoints(int points) {
        mDefaultClipPoints = points;
    }

    public void onPause(Activity activity) {
        O7Ads.onPause(activity);
    }

    public void onResume(Activity activity) {
        Context context = activity.getApplicationContext();
        // Debug provider choices are applied before the SDK resumes, so a changed pick list is in
        // effect for this session.
        setDebugPreferences(context);
        O7Ads.onResume(activity);
        // Ad tracking is enabled unless the default preferences hold adTrackingDisabled set to
        // true.
        O7Ads.setAdTrackingEnabledStatus(!(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("adTrackingDisabled", false)));

        // Rewarded ads are prefetched on each resume, but only while the new library is in use.
        if (USE_O7_ADS_LIBRARY && mRewardedAds != null) {
            fetchRewarded(activity);
        }
    }

    public void showBanners(Activity activity, FrameLayout bannerContainer) {
        mBannerContainer = bannerContainer;
        // Removing the listener first keeps it registered only once, even when showBanners is
        // called repeatedly with the same container.
        mBannerContainer.removeOnLayoutChangeListener(this);
        mBannerContainer.addOnLayoutChangeListener(this);
        mBannerAds.show(activity, bannerContainer);
        notifyBannerHeightChangeListeners();
    }

    public void hideBanners() {
        mBannerAds.hide();
        notifyBannerHeightChangeListeners();
    }

    @UiThread
    private void notifyBannerHeightChangeListeners(){
        Util.ensureUiThread();
        int currentBannerHeightInPx = getBannerHeightInPx(main);
        // Listeners fire only when the height differs from the last report: going from 102 px to 0
        // notifies once, and a later 0 px check notifies nothing.
        if(previousBannerHeightInPx != currentBannerHeightInPx) {
            previousBannerHeightInPx = currentBannerHeightInPx;
            for (OnBannerHeightChangeListener listener : onBannerHeightChangeListeners) {
                listener.onBannerHeightChange(currentBannerHeightInPx);
            }
        }
    }

    public void disableBanners() {
        // hideBanners alone leaves the container visible, so its height still counts; setting it
        // GONE makes getBannerHeightInPx return 0 for the second notification.
        hideBanners();
        if (mBannerContainer != null) {
            mBannerContainer.setVisibility(View.GONE);
            notifyBannerHeightChangeListeners();
        }
    }

    public int getBannerHeightInPx(Context context) {
        // Only GONE counts as no banner; an INVISIBLE container still reports its height.
        if (mBannerContainer != null && mBannerContainer.getVisibility() != View.GONE) {
            int height = mBannerContainer.getHeight();
            if (height == 0) {
                /*
                * This method should be invoked in proper manner, which means only
                * when it surely is onscreen.
                * However, to accommodate all devs, in cases when this is not true,
                * we will use this magic number for height estimation.
                * Also, fortunately, if banner is not loaded, next method call will
                * have proper values, hopefully.
                */
                height = (int) (BANNER_CONTAINER_SIZE * context.getResources()
                        .getDisplayMetrics().density);
            }
            return height;
        } else {
            return 0;
        }
    }

    public void fetchNativeAd(Activity activity) {
        if(mNativeAds != null) {
            mNativeAds.fetch(activity);
        }
    }

    public boolean isNativeAdLoaded() {
        if(mNativeAds != null) {
            return mNativeAds.isLoaded();
        }
        return false;
    }

    public boolean showNativeAd(Activity activity, Map<String, View> clickableAreasMap, Map<String, Object> serviceObjectsMap) {
        if(mNativeAds != null) {
          return mNativeAds.showNativeAd(activity, clickableAreasMap, serviceObjectsMap);
        }
        return false;
    }

    public void closeNativeAd() {
        if(mNativeAds != null) {
            mNativeAds.closeNativeAd();
        }
    }

    public boolean showInterstitial(Activity activity) {
        // Shows the interstitial only if it is loaded and returns whether it was, so false means
        // nothing was shown.
        final boolean available = mInterstitialAds.isLoaded();
        if (available) {
            mInterstitialAds.show(activity);
        }
        return available;
    }

    public void fetchRewarded(Activity activity) {
        mRewardedAds.fetch(activity);
    }

    public boolean haveRewarded() {
        return mRewardedAds.isLoaded();
    }

    public void showRewarded(Activity activity) {
        mRewardedAds.show(activity);
    }

    @Nullable
    public String getRewardedProviderBEIdentifier() {
        // Null until onCreate has set up the rewarded handle.
        if (mRewardedAds == null) return null;
        return mRewardedAds.getProviderBEIdentifier();
    }

    private void registerAdProviders(Context context)
    {
        O7Ads.registerProviders(O7Ads.getAdapters(context));
    }

    private void setDebugPreferences(Context context) {
        // Does nothing until onCreate has set up the handles.
        if (mRewardedAds == null || mInterstitialAds == null || mBannerAds == null) {
            return;
        }

        //Setup for rewarded interstitial
        String clipProvider = AdsPreferenceUtil.readAdsWaterfallPreference(context, "clipProvidersManualList");
        // A stored provider name becomes a one-element provider list, and null clears the manual
        // selection; the same pattern repeats for interstitial, banner and native ads.
        if (clipProvider != null) {
            mRewardedAds.setManuallySelectedProviders(Arrays.asList(clipProvider));
        } else {
            mRewardedAds.setManuallySelectedProviders(null);
        }

        //Setup for Interstitial
        String interstitialProvider = AdsPreferenceUtil.readAdsWaterfallPreference(context, "interstitialProvidersManualList");
        if (interstitialProvider != null) {
            mInterstitialAds.setManuallySelectedProviders(Arrays.asList(interstitialProvider));
        } else {
            mInterstitialAds.setManuallySelectedProviders(null);
        }

        //Setup for Banner
        String bannerProvider = AdsPreferenceUtil.readAdsWaterfallPreference(context, "bannerProvidersManualList");
        if (bannerProvider != null) {
            // Banners additionally rebuild their provider setup and skip the current provider; the
            // casts require getBanners to return a BannerAdManager.
            mBannerAds.setManuallySelectedProviders(Arrays.asList(bannerProvider));
            ((BannerAdManager) mBannerAds).setupAdProviders();
            ((BannerAdManager) mBannerAds).skipCurrentProvider(true);
        } else {
            mBannerAds.setManuallySelectedProviders(null);
        }

        // Setup for Native Ad
        String nativeProvider = AdsPreferenceUtil.readAdsWaterfallPreference(context, "nativeProvidersManualList");
        if (nativeProvider != null) {
            mNativeAds.setManuallySelectedProviders(Arrays.asList(nativeProvider));
        } else {
            mNativeAds.setManuallySelectedProviders(null);
        }

        // Debug and test mode follow the debugMode and adsInTestMode checkboxes each time the app
        // resumes.
        O7Ads.setDebugMode(AdsPreferenceUtil.isAdsPreferenceChecked(context, "debugMode"));
        O7Ads.setTestMode(AdsPreferenceUtil.isAdsPreferenceChecked(context, "adsInTestMode"));
    }

    @Override
    public void onAdShowSuccess(O7AdInfo adInfo) {
        O7AdType adType = adInfo.getAdType();
        // Only interstitial shows are forwarded; other ad types are ignored here.
        switch (adType) {
            case INTERSTITIAL:
                main.interstitialShown();
                break;
        }
    }

    @Override
    public void onAdShowFail(O7AdType adType) {
    }

    @Override
    public void onAdLoadSuccess(O7AdInfo adInfo) {
        O7AdType adType = adInfo.getAdType();
        switch (adType) {
            case REWARDED:
                // Rewarded loads report the provider's backend identifier, while native loads
                // report the adapter name.
                main.clipLoaded(adInfo.getAdapter().getAdProviderBEIdentifier());
                break;
            case INTERSTITIAL:
                main.interstitialLoaded();
                break;
            case NATIVE_AD:
                main.nativeAdLoaded(adInfo.getAdapter().getName());
                break;
        }
    }

    @Override
    public void onAdLoadFail(O7AdType adType) {
        switch (adType) {
            // Only native load failures reach MainProxy.
            case NATIVE_AD:
                main.nativeAdLoadFail();
        }
    }

    @Override
    public void onAdClosed(O7AdInfo adInfo, boolean rewarded) {
        if (adInfo.getAdType() == O7AdType.REWARDED) {
            // When a rewarded ad closes with a reward, mDefaultClipPoints are credited under the
            // provider's identifier; without a reward, a failed reward is reported instead.
            if (rewarded) {
                main.gotClipPoints(adInfo.getAdapter().getAdProviderBEIdentifier(), mDefaultClipPoints);
            } else {
                main.rewardedVideoRewardFailed();
            }
        } else if (adInfo.getAdType() == O7AdType.NATIVE_AD) {
            main.nativeAdClosed();
        }
    }

    @Override
    public void onAdClicked(O7AdInfo adInfo) {
        // Only clicks from the adapter named o7offline are forwarded.
        if ("o7offline".equals(adInfo.getAdapter().getName())) {
            main.houseAdClicked();
        }
    }

    @Override
    public void softPause(O7AdInfo adInfo) {
        // Soft pause and resume from interstitials and rewarded ads go straight to MainProxy.
        main.softPause();
    }

    @Override
    public void softResume(O7AdInfo adInfo) {
        main.softResume();
    }

    private static class JSONResponse implements NonObfuscatable {
        public static class Ad implements NonObfuscatable {
            public long adDelayFirstInterstitialCallSec = 30;
        }

        public long adFullScreenTimespan = 300;
        public Ad ad = new Ad();
    }

    /**
     * @return whether the grid (periodic grid if newer, otherwise the stored one) forces the legacy Ads SDK providers
     */
    private boolean isLegacyAdProvidersGridForced(Context c) {
        // A non-null periodic grid is preferred over the stored jsonResponse grid; if neither grid
        // is present, or reading fails with an IOException, the result is false.
        try {
            GridLegacyCheckPayload periodicAdsGrid = com.ixtenix.ads.utils.Util.usePeriodicAdsOverGridAds(c, GridLegacyCheckPayload.class);
            GridLegacyCheckPayload currentGrid = null;
            if (periodicAdsGrid != null) {
                Logger.debug(TAG, "Periodic grid is newer than grid. Using its values");
                currentGrid = periodicAdsGrid;
            } else {
                currentGrid = Util.JSONToObj(c, "jsonResponse", GridLegacyCheckPayload.class);
            }
            return currentGrid != null && currentGrid.ad.legacyAdProvidersGridForced;
        } catch (IOException e) {
        }
        return false;
    }

    public void setIsLegacyAdsProviderForced(){
        final SharedPreferences.Editor sharedPreferencesEditor =
                PreferenceManager.getDefaultSharedPreferences(main.getApplicationContext()).edit();
        boolean isLegacyAdsProviderForced = isLegacyAdProvidersGridForced(main);
        // Written under the key that onCreate reads, so the new value reaches USE_O7_ADS_LIBRARY
        // on the next onCreate.
        sharedPreferencesEditor.putBoolean(KEY_IS_LEGACY_ADS_FORCED, isLegacyAdsProviderForced).apply();
        Logger.debug(TAG, "Grid is Legacy ADS SDK AdProviders Grid Forced: " + isLegacyAdsProviderForced);
    }

    public void setupAdProviders(String jsonAdProviders, boolean appClean) {
        O7Ads.setupAdProviders(jsonAdProviders, appClean);
    }

    public void addOnBannerHeightChangeListener(OnBannerHeightChangeListener onBannerHeightChangeListener){
        onBannerHeightChangeListeners.add(onBannerHeightChangeListener);
    }

    public void removeOnBannerHeightChangeListener(OnBannerHeightChangeListener onBannerHeightChangeListener){
        onBannerHeightChangeListeners.remove(onBannerHeightChangeListener);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Every layout change of the banner container rechecks the height, but listeners are still
        // notified only when it changes.
        notifyBannerHeightChangeListeners();
    }
}
