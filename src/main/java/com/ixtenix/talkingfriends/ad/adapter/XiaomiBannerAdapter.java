/*
 * Adapts the MMAd banner SDK to the ad library's BannerAdapter life cycle. setup starts the SDK
 * with the grid's app id, fetch loads one banner into mBannerAd, and show puts that banner into
 * the caller's container. SDK callbacks become the base class's load, show, click and close
 * reports through small private helpers that log first. mBannerAd is the only loaded-ad state: a
 * load sets it, a load error or a close clears it, and show reports a failure while it is null.
 */
package com.ixtenix.talkingfriends.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.ixtenix.ads.adapters.BannerAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.banner.MMAdBanner;
import com.xiaomi.ad.mediation.banner.MMBannerAd;

/**
 * 
 * 小米横幅广告
 *
 */
public class XiaomiBannerAdapter extends BannerAdapter<XiaomiBannerAdapter.GridParams> {

	private static final String TAG = "LIBADS_" + XiaomiBannerAdapter.class.getName();

	/**
	 * Created on the first fetch and reused by every later one; mBannerAd holds the banner of the
	 * last successful load.
	 */
	private MMAdBanner	mAdBanner;
	private MMBannerAd	mBannerAd;

	public XiaomiBannerAdapter(Context context, String sdk, O7AdType type) {
		super(context, sdk, type);
		Logger.debug(TAG, "construct Miui banner adapter");
	}

	@Override
	public void setup(Activity activity) {
		super.setup(activity);
		XiaomiInit.initMiAdSdk(activity, getPlacementId());
	}

	@Override
	public void fetch(Activity activity) {
		Logger.debug(TAG, "Start fetch Miui banner");
		// The loader is made only once, so later fetches reuse it and its onCreate runs a single
		// time.
		if (mAdBanner == null) {
			mAdBanner = new MMAdBanner(activity, getBannerId());
			mAdBanner.onCreate();
		}
		MMAdConfig mmAdConfig = new MMAdConfig();
		// Requested image size for the banner, 640 by 100, set on the SDK config of each load.
		mmAdConfig.imageWidth = 640;
		mmAdConfig.imageHeight = 100;
		mAdBanner.load(mmAdConfig, new MMAdBanner.BannerAdListener() {
			@Override
			public void onBannerAdLoaded(MMBannerAd mmBannerAd) {
				// The interaction listener is attached before the ready report, so a show that
				// follows the report already has its events routed.
				mBannerAd = mmBannerAd;
				xiaomiAdShowCallback();
				o7AdReady();
			}

			@Override
			public void onBannerAdLoadError(MMAdError error) {
				mBannerAd = null;
				Logger.info(TAG, "Miui banner load error " + error);
				o7AdLoadFailed();
			}
		});
	}

	/**
	 * Must run only after mBannerAd is set, because it calls a method on it.
	 */
	private void xiaomiAdShowCallback() {
		mBannerAd.setInteractionListener(new MMBannerAd.BannerAdInteractionListener() {
			@Override
			public void onAdShown(MMBannerAd mmBannerAd) {
				o7AdShowSuccess();
			}

			@Override
			public void onAdClicked(MMBannerAd mmBannerAd) {
				o7AdClicked();
			}

			@Override
			public void onAdClosed(MMBannerAd mmBannerAd) {
				// A closed banner is dropped, so the next show reports a failure until a new fetch
				// loads one.
				mBannerAd = null;
				o7AdClosed();
			}

			@Override
			public void onAdRenderFail(MMBannerAd mmBannerAd, int code, String message) {
				Logger.info(TAG, "Miui banner render fail " + code + " " + message);
				o7AdShowFailed();
			}
		});
	}

	@Override
	public void show(Activity activity, FrameLayout container) {
		Logger.debug(TAG, "Let's show Miui banner");
		if (mBannerAd == null) {
			o7AdShowFailed();
			return;
		}
		mBannerAd.show(container);
	}

	/**
	 * Takes the banner out of its container but keeps mBannerAd, so a later show calls show on the
	 * same banner again.
	 */
	@Override
	public void hide() {
		if (mBannerAd != null) {
			mBannerAd.remove();
		}
	}

	private void o7AdReady() {
		Logger.info(TAG, "Miui banner onAdReady");
		super.onAdLoadSuccess();
	}

	private void o7AdLoadFailed() {
		Logger.info(TAG, "Miui banner onAdFailed");
		super.onAdLoadFailed(O7LoadStatus.OTHER);
	}

	private void o7AdShowSuccess() {
		Logger.info(TAG, "Miui banner onAdShow");
		super.onAdShowSuccess();
	}

	private void o7AdShowFailed() {
		Logger.info(TAG, "Miui banner onAdShowFail");
		super.onAdShowFail();
	}

	private void o7AdClicked() {
		Logger.info(TAG, "Miui banner onAdClick");
		super.onAdClicked();
	}

	private void o7AdClosed() {
		Logger.info(TAG, "Miui banner onAdClose");
		super.onAdClosed(false);
	}

	/**
	 * The grid's appId serves as the placement id, and it is also what setup passes to the SDK
	 * start.
	 */
	@Override
	public String getPlacementId() {
		return getGridParams().appId;
	}

	public String getBannerId() {
		return getGridParams().bannerId;
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

		public String appId;
		public String bannerId;

		@Override
		protected String getParams() {
			return "placement=" + appId;
		}

	}
}
