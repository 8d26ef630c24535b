/*
 * Shows an MMAd template ad in a banner slot. setup starts the SDK and makes a fixed-height
 * FrameLayout plus the template loader; fetch has the SDK render the ad into that FrameLayout;
 * show moves the FrameLayout into the caller's slot and starts the ad. mTemplateAd is the only
 * loaded-ad state: fetch clears it, a load with at least one ad sets it, and a dismissal clears it
 * again. setup must come first, since fetch, show and hide all use the container and loader it
 * creates.
 */
package com.ixtenix.talkingfriends.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixtenix.ads.adapters.BannerAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.List;

/**
 * 
 * 小米native 广告，这里做横幅广告适配：模板广告画在自己的容器里，容器放进横幅位置
 *
 */
public class XiaomiBannerNativeAdapter extends BannerAdapter<XiaomiBannerNativeAdapter.GridParams> {

	private static final String TAG = "LIBADS_" + XiaomiBannerNativeAdapter.class.getName();

	/** Height of the banner slot the template ad is drawn in. */
	private static final int BANNER_HEIGHT_DP = 50;

	private MMAdTemplate	mAdTemplate;
	private FrameLayout		mContainer;
	private MMTemplateAd	mTemplateAd;

	public XiaomiBannerNativeAdapter(Context context, String sdk, O7AdType type) {
		super(context, sdk, type);
		Logger.debug(TAG, "construct miui banner native adapter");
	}

	@Override
	public void setup(Activity activity) {
		super.setup(activity);
		Logger.debug(TAG, "Setup miui banner native AD provider");
		XiaomiInit.initMiAdSdk(activity, getChannelId());

		// Converts the dp height to pixels, rounding to nearest by adding 0.5 before the cast; at
		// density 2.625, 50 times 2.625 is 131.25, plus 0.5 is 131.75, giving 131 px.
		int height = (int) (BANNER_HEIGHT_DP * activity.getResources().getDisplayMetrics().density + 0.5f);
		mContainer = new FrameLayout(activity);
		mContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));

		mAdTemplate = new MMAdTemplate(activity.getApplicationContext(), getPlacementId());
		mAdTemplate.onCreate();
	}

	@Override
	public void fetch(Activity activity) {
		Logger.debug(TAG, "fetch miui banner native AD provider");
		// Drops the previous ad and its rendered views first, so a failed load leaves nothing for
		// show to display.
		mTemplateAd = null;
		mContainer.removeAllViews();

		MMAdConfig adConfig = new MMAdConfig();
		adConfig.imageWidth = 640;
		adConfig.imageHeight = 100;
		// The SDK renders the template into mContainer, which is why show moves that container
		// rather than a view taken from the ad.
		adConfig.setTemplateContainer(mContainer);
		mAdTemplate.load(adConfig, adBannerLoad);
	}

	@Override
	public void show(Activity activity, FrameLayout container) {
		Logger.debug(TAG, "Let's show miui banner native");
		if (mTemplateAd == null) {
			adShowFail();
			return;
		}
		// A view can have only one parent, so the container is detached from any earlier slot
		// before it is added to this one; when it already sits in this slot it stays.
		if (mContainer.getParent() != container) {
			removeContainer();
			container.addView(mContainer);
		}
		mTemplateAd.showAd(adNativeShow);
	}

	@Override
	public void hide() {
		removeContainer();
	}

	/**
	 * The instanceof test also covers a container with no parent, since instanceof is false for
	 * null.
	 */
	private void removeContainer() {
		if (mContainer.getParent() instanceof ViewGroup) {
			((ViewGroup) mContainer.getParent()).removeView(mContainer);
		}
	}

	private void adLoadFailed() {
		Logger.info(TAG, "Mi banner native SDK onAdFailed");
		super.onAdLoadFailed(O7LoadStatus.OTHER);
	}

	private void adShowSuccess() {
		Logger.info(TAG, "Mi banner native onAdShow");
		super.onAdShowSuccess();
	}

	private void adShowFail() {
		Logger.info(TAG, "Mi banner native onAdShowFail");
		super.onAdShowFail();
	}

	private void adReady() {
		Logger.info(TAG, "Mi banner native SDK onAdReady");
		super.onAdLoadSuccess();
	}

	private void adClicked() {
		Logger.info(TAG, "Mi banner native SDK onAdClick");
		super.onAdClicked();
	}

	private void adClosed() {
		Logger.info(TAG, "Mi banner native SDK onAdClose");
		super.onAdClosed(false);
	}

	/**
	 * The ids are crossed relative to XiaomiBannerAdapter: here bannerId is the placement and
	 * appId goes to the SDK start.
	 */
	@Override
	public String getPlacementId() {
		return getGridParams().bannerId;
	}

	public String getChannelId() {
		return getGridParams().appId;
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	private final MMAdTemplate.TemplateAdListener adBannerLoad = new MMAdTemplate.TemplateAdListener() {

		@Override
		public void onTemplateAdLoaded(List<MMTemplateAd> mmTemplateAdList) {
			// Only the first ad of the list is kept; a null or empty list counts as a load
			// failure.
			if (mmTemplateAdList != null && mmTemplateAdList.size() > 0) {
				mTemplateAd = mmTemplateAdList.get(0);
				adReady();
			} else {
				adLoadFailed();
			}
		}

		@Override
		public void onTemplateAdLoadError(MMAdError error) {
			Logger.debug(TAG, "onTemplateAdLoadError: " + error);
			adLoadFailed();
		}
	};

	private final MMTemplateAd.TemplateAdInteractionListener adNativeShow = new MMTemplateAd.TemplateAdInteractionListener() {

		@Override
		public void onError(MMAdError error) {
			adShowFail();
		}

		@Override
		public void onAdShow() {
			adShowSuccess();
		}

		@Override
		public void onAdClicked() {
			adClicked();
		}

		// A dismissed ad is dropped and its container taken off the slot, so show fails until the
		// next fetch.
		@Override
		public void onAdDismissed() {
			mTemplateAd = null;
			removeContainer();
			adClosed();
		}

		@Override
		public void onAdRenderFailed() {
			adShowFail();
		}

		@Override
		public void onAdLoaded() {
		}
	};

	public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

		public String	appId;
		public String	bannerId;

		@Override
		protected String getParams() {
			return "placement=" + bannerId;
		}

	}
}
