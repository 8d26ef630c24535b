/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): the entry point. It takes the adapters
 * of the app's provider, hands each to the manager of its format, orders them by the grid's
 * provider priority and drives their ads. The ads themselves come from the ad network SDKs behind
 * the adapters.
 */
package com.ixtenix.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixtenix.ads.adapters.BannerAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.BaseProvider;
import com.ixtenix.ads.adapters.FullpageAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7BannerAd;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7FullpageAd;
import com.ixtenix.ads.interfaces.O7NativeAd;
import com.ixtenix.ads.managers.BannerAdManager;
import com.ixtenix.ads.managers.FullpageAdManager;
import com.ixtenix.ads.managers.InterstitialFetchManager;
import com.ixtenix.ads.managers.NativeAdManager;
import com.ixtenix.funnetworks.agegate.AgeGateState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class O7Ads {
    private static final String TAG = "O7Ads";

    private static final FullpageAdManager interstitials = new FullpageAdManager(O7AdType.INTERSTITIAL);
    private static final FullpageAdManager rewardedVideos = new FullpageAdManager(O7AdType.REWARDED);
    private static final BannerAdManager banners = new BannerAdManager();
    private static final NativeAdManager nativeAds = new NativeAdManager();
    private static final InterstitialFetchManager interstitialFetchManager = new InterstitialFetchManager(interstitials);

    private static final List<BaseAdapter<?>> registered = new ArrayList<BaseAdapter<?>>();

    /**
     * @param logger where the SDK would log its own events; the networks behind this app's
     *               adapters report nothing to it
     * @param options SDK options; this app passes none
     */
    public static void init(Activity activity, O7EventLogger logger, Object options) {
        interstitialFetchManager.start(activity);
    }

    /** The adapters of the app's provider; empty while the app has set none. */
    public static Set<BaseAdapter> getAdapters(Context context) {
        BaseProvider provider = BaseProvider.baseProvider;
        if (provider == null) {
            Log.w(TAG, "no ad provider set");
            return Collections.emptySet();
        }
        return provider.getAdapters(context);
    }

    /** Hands each adapter to the manager of its format, replacing those registered before. */
    public static synchronized void registerProviders(Set<BaseAdapter> adapters) {
        List<FullpageAdapter<?>> interstitialAdapters = new ArrayList<FullpageAdapter<?>>();
        List<FullpageAdapter<?>> rewardedAdapters = new ArrayList<FullpageAdapter<?>>();
        List<BannerAdapter<?>> bannerAdapters = new ArrayList<BannerAdapter<?>>();
        registered.clear();
        for (BaseAdapter<?> adapter : adapters) {
            if (adapter.getAdType() == O7AdType.INTERSTITIAL && adapter instanceof FullpageAdapter) {
                interstitialAdapters.add((FullpageAdapter<?>) adapter);
            } else if (adapter.getAdType() == O7AdType.REWARDED && adapter instanceof FullpageAdapter) {
                rewardedAdapters.add((FullpageAdapter<?>) adapter);
            } else if (adapter.getAdType() == O7AdType.BANNER && adapter instanceof BannerAdapter) {
                bannerAdapters.add((BannerAdapter<?>) adapter);
            } else {
                Log.w(TAG, "unsupported adapter " + adapter);
                continue;
            }
            registered.add(adapter);
        }
        interstitials.setAdapters(interstitialAdapters);
        rewardedVideos.setAdapters(rewardedAdapters);
        banners.setAdapters(bannerAdapters);
    }

    /** Names of the registered providers of a format, for the debug settings. */
    public static synchronized List<String> getProviderNames(O7AdType adType) {
        Set<String> names = new HashSet<String>();
        List<String> ordered = new ArrayList<String>();
        for (BaseAdapter<?> adapter : registered) {
            if (adapter.getAdType() == adType && names.add(adapter.getName())) {
                ordered.add(adapter.getName());
            }
        }
        return ordered;
    }

    /**
     * Applies the grid's provider priority: a JSON array whose items are a provider name, or an
     * object {"provider": name, ...} whose other keys are the provider's parameters (appId,
     * bannerId, interstitialId, rewardedId...). Only the listed providers are used, in that order.
     * null leaves every registered provider in use.
     *
     * @param appClean whether the grid was freshly downloaded rather than read from storage
     */
    public static synchronized void setupAdProviders(String jsonAdProviders, boolean appClean) {
        if (jsonAdProviders == null) {
            return;
        }
        List<String> priority = new ArrayList<String>();
        try {
            JSONArray providers = new JSONArray(jsonAdProviders);
            for (int i = 0; i < providers.length(); i++) {
                JSONObject params = providers.optJSONObject(i);
                String name = params != null ? params.optString("provider", null) : providers.optString(i, null);
                if (name == null || name.isEmpty()) {
                    continue;
                }
                priority.add(name);
                if (params != null) {
                    for (BaseAdapter<?> adapter : registered) {
                        if (adapter.getName().equals(name)) {
                            adapter.setGridParams(params);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "cannot read the ad provider priority (fresh grid " + appClean + "): " + jsonAdProviders, e);
            return;
        }
        interstitials.setProviderPriority(priority);
        rewardedVideos.setProviderPriority(priority);
        banners.setProviderPriority(priority);
    }

    public static InterstitialFetchManager getInterstitialFetchManager() {
        return interstitialFetchManager;
    }

    public static O7FullpageAd getInterstitials() {
        return interstitials;
    }

    public static O7FullpageAd getRewardedVideos() {
        return rewardedVideos;
    }

    public static O7BannerAd getBanners() {
        return banners;
    }

    public static O7NativeAd getNativeAds() {
        return nativeAds;
    }

    public static void onResume(Activity activity) {
        interstitialFetchManager.setActivity(activity);
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    /**
     * The player's age gate answer, which networks use to rate their ads. The placeholder ads of
     * this host's networks suit every age.
     */
    public static void setAgeGateState(AgeGateState state, int yearOfBirth) {
        Log.d(TAG, "age gate " + state + ", born " + yearOfBirth);
    }

    /** Whether networks may track the player; this host's networks track nothing. */
    public static void setAdTrackingEnabledStatus(boolean enabled) {
        Log.d(TAG, "ad tracking enabled: " + enabled);
    }

    public static void setDebugMode(boolean enabled) {
        Log.d(TAG, "debug mode: " + enabled);
    }

    public static void setTestMode(boolean enabled) {
        Log.d(TAG, "test mode: " + enabled);
    }
}
