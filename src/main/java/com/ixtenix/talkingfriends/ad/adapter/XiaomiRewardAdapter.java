/*
 * Adapts the mediation SDK's rewarded video to the FullpageAdapter lifecycle. setup initialises
 * the SDK with appId. fetch creates one MMAdRewardVideo for the rewardedId slot on its first call
 * and loads an ad with a fixed reward configuration. show plays the loaded ad or reports a show
 * failure. The isReward flag links playback to closing: video completion sets it, the close event
 * passes it to the base class, and it is then reset for the next ad.
 */
package com.ixtenix.talkingfriends.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.FullpageAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

/**
 * 
 *小米广告adapter ,含有奖励视频广告
 * 
 */
public class XiaomiRewardAdapter extends FullpageAdapter<XiaomiRewardAdapter.GridParams> {

	private static final String	TAG			= "LIBADS_" + XiaomiRewardAdapter.class.getName();

	private MMAdRewardVideo	mAdRewardVideo;
	/**
	 * Ad from the latest successful load; a load error clears it, after which show reports a
	 * failure.
	 */
	private MMRewardVideoAd	mMMRewardVideoAd;
	/**
	 * True only between video completion and the next close; o7AdClosed resets it.
	 */
	private boolean isReward = false;

	public XiaomiRewardAdapter(Context context, String sdk, O7AdType type) {
		super(context, sdk, type);
		Log.i(TAG, "construct Xiaomi video reward adapter");
	}

	@Override
	public void setup(Activity activity) {
		super.setup(activity);
		XiaomiInit.initMiAdSdk(activity, getPlacementId());
	}

	@Override
	public void fetch(Activity activity) {
		Log.d(TAG, "Start fetch Xiaomi Reward");
		// Created once and bound to the Activity given on the first fetch; onCreate runs right
		// after construction.
		if (mAdRewardVideo == null) {
			mAdRewardVideo = new MMAdRewardVideo(activity, getRewardedId());
			mAdRewardVideo.onCreate();
		}
		// 开始加载广告
		MMAdConfig mAdConfig = new MMAdConfig();
		mAdConfig.imageWidth = 1080;
		mAdConfig.imageHeight = 1920;
		// 设置视频广告限制参数，用户不会获得小米的奖励，如果有自己的一套奖励机制请设置这2个参数
		mAdConfig.rewardCount = 1;
		mAdConfig.rewardName  = "金币";
		// The same fixed user id is sent with every load.
		mAdConfig.userId = "test1234";

		// Gives the SDK the Activity that will play the video.
		mAdConfig.setRewardVideoActivity(activity);
		// 设置视频的播放方向
		mAdConfig.videoOrientation = MMAdConfig.Orientation.ORIENTATION_VERTICAL;
		mAdRewardVideo.load(mAdConfig, new MMAdRewardVideo.RewardVideoAdListener() {
			@Override
			public void onRewardVideoAdLoaded(MMRewardVideoAd ad) {
				// Success is reported before the ad is stored and wired; both happen within this
				// callback.
				o7AdReady();
				mMMRewardVideoAd = ad;
				xiaomiAdShowCallback();
			}

			@Override
			public void onRewardVideoAdLoadError(MMAdError error) {
				Log.i(TAG, "mi Reward SDK LoadError " + error.toString());
				mMMRewardVideoAd = null;
				o7AdLoadFailed();
			}
		});
	}

	private void xiaomiAdShowCallback() {
		// Must run only after mMMRewardVideoAd is set; the shown, reward and skipped events only
		// log here.
		mMMRewardVideoAd.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
			@Override
			public void onAdShown(MMRewardVideoAd mmRewardVideoAd) {
				Log.d(TAG, "mi video onAdShown");
			}

			@Override
			public void onAdClicked(MMRewardVideoAd mmRewardVideoAd) {
				o7AdClicked();
			}

			@Override
			public void onAdError(MMRewardVideoAd mmRewardVideoAd, MMAdError mmAdError) {
				o7AdShowFail();
			}

			@Override
			public void onAdVideoComplete(MMRewardVideoAd mmRewardVideoAd) {
				//广告播放完成后得到积分
				isReward = true;
				// Completion both marks the reward and reports show success; the base class gets
				// no show-success event from onAdShown.
				o7AdShowSuccess();
			}

			@Override
			public void onAdClosed(MMRewardVideoAd mmRewardVideoAd) {
				o7AdClosed();
			}

			@Override
			public void onAdReward(MMRewardVideoAd mmRewardVideoAd, MMAdReward mmAdReward) {
				// The SDK's own reward event only logs; the reward passed on close depends only on
				// isReward.
				Log.d(TAG, "mi video onAdReward");
			}

			@Override
			public void onAdVideoSkipped(MMRewardVideoAd mmRewardVideoAd) {
				Log.d(TAG, "mi video onAdVideoSkipped");
			}

		});
	}

	@Override
	public void show(Activity activity) {

		Log.d(TAG, "mi video show");
		if(mMMRewardVideoAd != null)
		{
			mMMRewardVideoAd.showAd(activity);
		}else{
			// With no loaded ad, a show failure is reported immediately.
			o7AdShowFail();
		}

	}

	private void o7AdReady() {
		Log.i(TAG, "mi Reward SDK onAdReady");
		super.onAdLoadSuccess();
	}

	private void o7AdLoadFailed() {
		Log.i(TAG, "mi Reward SDK onAdFailed");
		super.onAdLoadFailed(O7LoadStatus.OTHER);
	}

	private void o7AdShowSuccess() {
		Log.i(TAG, "mi Reward onAdShow");
		super.onAdShowSuccess();
	}

	private void o7AdShowFail() {
		Log.i(TAG, "mi Reward onAdShowFail");
		super.onAdShowFail();
	}

	private void o7AdClicked() {
		Log.i(TAG, "mi Reward SDK onAdClick");
		super.onAdClicked();
	}

	private void o7AdClosed() {
		Log.i(TAG, "mi Reward SDK onAdClosed");
		// Example: completion then close gives onAdClosed(true); a close without completion gives
		// onAdClosed(false). Either way the flag is then cleared.
		super.onAdClosed(isReward);
		isReward = false;
	}

	@Override
	public String getPlacementId() {
		// Returns appId, which setup uses for SDK initialisation; the video slot comes from
		// getRewardedId.
		return getGridParams().appId;
	}

	public String getRewardedId() {
		return getGridParams().rewardedId;
	}

	@Override
	protected XiaomiRewardAdapter.GridParams newGridParams() {
		return new XiaomiRewardAdapter.GridParams();
	}

	/**
	 * Per-adapter ids: appId for SDK initialisation and rewardedId for the video slot.
	 */
	public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

		public String appId;
		public String rewardedId;

		@Override
		protected String getParams() {
			// Reports appId as the placement, not the rewarded slot id.
			return "placement=" + appId;
		}

	}
}
