/*
 * Adapts the mediation SDK's full-screen interstitial to the FullpageAdapter lifecycle. setup
 * initialises the SDK with appId. fetch creates one MMAdFullScreenInterstitial for the
 * interstitialId slot on its first call and then requests an ad. show presents the most recently
 * loaded ad. The load listener stores the returned ad and attaches its interaction listener, so
 * show has nothing to present until a load succeeds. Each SDK callback goes through a private o7*
 * helper that logs it and forwards the matching base-class event.
 */
package com.ixtenix.talkingfriends.ad.adapter;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.FullpageAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;

/**
 * 
 * 小米全屏广告
 *
 *
 */
public class XiaomiInterstitialAdapter extends FullpageAdapter<XiaomiInterstitialAdapter.GridParams> {

	private final String TAG = "LIBADS_" + XiaomiInterstitialAdapter.class.getName();
	/**
	 * Created on the first fetch and reused by every later fetch; onCreate runs once, right after
	 * construction.
	 */
	private MMAdFullScreenInterstitial				mHroFullScreenInterstitialAd;
	/**
	 * Ad from the latest successful load; a load error clears it.
	 */
	private MMFullScreenInterstitialAd				mFullScreenInterstitialAd;

	public XiaomiInterstitialAdapter(Context context, String sdk, O7AdType type) {
		super(context, sdk, type);
		Log.i(TAG, "construct Miui interstitial adapter");
	}

	@Override
	public void setup(Activity activity) {
		super.setup(activity);
		XiaomiInit.initMiAdSdk(activity, getPlacementId());
	}

	@Override
	public void fetch(Activity activity) {
		android.util.Log.i(TAG, "Start fetch Miui Intertstitial ");
		// Lazy creation binds the loader to the Activity passed on the first fetch, and later
		// fetches reuse that loader whatever Activity they receive.
		if (mHroFullScreenInterstitialAd == null) {
			mHroFullScreenInterstitialAd = new MMAdFullScreenInterstitial(activity, getChannelId());
			mHroFullScreenInterstitialAd.onCreate();
		}
		MMAdConfig mmAdConfig = new MMAdConfig();
		mmAdConfig.supportDeeplink = true;
		// Requests a portrait image, 1080 wide by 1920 high, which matches the vertical video
		// orientation set below.
		mmAdConfig.imageHeight = 1920;
		mmAdConfig.imageWidth = 1080;
		mmAdConfig.setInsertActivity(activity);
		// 设置视频的播放方向
		mmAdConfig.videoOrientation = MMAdConfig.Orientation.ORIENTATION_VERTICAL;
		// 开始加载广告
		mHroFullScreenInterstitialAd
				.load(mmAdConfig, new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {
					@Override
					public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
						// Load success is reported to the base class first; the ad is then stored
						// and its interaction listener attached, so a later show can present it.
						o7AdReady();
						mFullScreenInterstitialAd = mmFullScreenInterstitialAd;
						xiaomiAdShowCallback();
					}

					@Override
					public void onFullScreenInterstitialAdLoadError(MMAdError error) {
						o7AdLoadFailed();
						// With the ad cleared, show does nothing until the next successful load.
						mFullScreenInterstitialAd = null;
						android.util.Log.i(TAG, "Start fetch Miui Intertstitial Error " + error.toString());
					}
				});
	}

	/**
	 * Must run only after mFullScreenInterstitialAd is set, as it is in the load-success callback;
	 * shown, clicked, closed and render-fail events become base events, while skip and
	 * video-complete are ignored.
	 */
	private void xiaomiAdShowCallback() {
		mFullScreenInterstitialAd
				.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {
					@Override
					public void onAdVideoSkipped(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {

					}

					@Override
					public void onAdShown(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
						o7AdShowSuccess();

					}

					@Override
					public void onAdVideoComplete(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {

					}

					@Override
					public void onAdClicked(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
						o7AdClicked();
					}

					@Override
					public void onAdClosed(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
						o7AdClosed();
					}

					@Override
					public void onAdRenderFail(MMFullScreenInterstitialAd mmFullScreenInterstitialAd, int i,
											   String s) {
						o7AdShowFailed();
					}
				});
	}

	@Override
	public void show(Activity activity) {
		Log.i(TAG, "Let's show Miui Interstitial");
		// Without a loaded ad the call is skipped and no show-fail event is raised.
		if (mFullScreenInterstitialAd != null) {
			mFullScreenInterstitialAd.showAd(activity);
		}
	}

	private void o7AdLoadFailed() {
		Log.i(TAG, "Miui SDK onAdFailed");
		// Every SDK load error is reported with status OTHER; the error details reach only the
		// log.
		super.onAdLoadFailed(O7LoadStatus.OTHER);
	}

	private void o7AdShowSuccess() {
		Log.i(TAG, "Miui onAdShow");
		super.onAdShowSuccess();
	}

	private void o7AdShowFailed() {
		Log.i(TAG, "Miui onAdShow");
		super.onAdShowFail();
	}

	private void o7AdReady() {
		Log.i(TAG, "Miui SDK onAdReady");
		super.onAdLoadSuccess();
	}

	private void o7AdClicked() {
		Log.i(TAG, "Miui SDK onAdClick");
		super.onAdClicked();
	}

	private void o7AdClosed() {
		Log.i(TAG, "Miui SDK onAdClose");
		// The close event always passes false, whereas the reward adapter passes whether the video
		// completed.
		super.onAdClosed(false);
	}

	@Override
	public String getPlacementId() {
		// Returns appId, which setup passes to SDK initialisation; the ad slot comes from
		// getChannelId instead.
		return getGridParams().appId;
	}

	
	public String getChannelId() {
		return getGridParams().interstitialId;
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	/**
	 * Holds the per-adapter ids created through newGridParams: appId for SDK initialisation and
	 * interstitialId for the ad slot.
	 */
	public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

		public String appId;
		public String interstitialId;

		@Override
		protected String getParams() {
			// Reports appId as the placement, not the slot id.
			return "placement=" + appId;
		}

	}
}
