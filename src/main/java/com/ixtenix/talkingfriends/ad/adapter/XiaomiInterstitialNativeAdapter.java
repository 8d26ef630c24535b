/*
 * Shows a template ad from the mediation SDK as a full-page ad by placing the SDK's view in a
 * FrameLayout hosted inside a borderless, non-cancelable Dialog. setup must run before fetch and
 * show. It stores the Activity, initialises the SDK, builds the container for the current
 * orientation and creates the MMAdTemplate loader. fetch dismisses any dialog still showing,
 * empties the container and loads into it, and the load listener keeps the first returned ad. show
 * reveals the container in the dialog and starts rendering, and the interaction listener maps
 * render, click and dismiss events to base events and closes the dialog. Here getChannelId returns
 * appId and getPlacementId returns interstitialId.
 */
package com.ixtenix.talkingfriends.ad.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.bradedex.demand.AppAllocation;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.FullpageAdapter;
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
 *小米native 广告 ，这里需要做 FullpageAdapter 全屏广告适配
 * 
 */
public class XiaomiInterstitialNativeAdapter extends FullpageAdapter<XiaomiInterstitialNativeAdapter.GridParams> {

	private static final String TAG = "LIBADS_" + XiaomiInterstitialNativeAdapter.class.getName();

	private MMAdTemplate	mAdTemplate;
	/**
	 * Single container reused across loads; the SDK is given it to render into, and it becomes the
	 * dialog's content view.
	 */
	private FrameLayout		mContainer;
	/**
	 * Set only when a load returns a non-empty list; while it is null, show reports a show
	 * failure.
	 */
	private MMTemplateAd	mTemplateAd;

	/**
	 * Activity from setup; showDialog builds the dialog against it, so setup must run before the
	 * first show.
	 */
	private Activity		 mActivity;
	/**
	 * Created lazily by the first showDialog call and reused after that.
	 */
	Dialog	interstitialShowDialog			= null;

	public XiaomiInterstitialNativeAdapter(Context context, String sdk, O7AdType type) {
		super(context, sdk, type);
		Logger.debug(TAG, "construct miui interstitial adapter");
	}

	@Override
	public void setup(Activity activity) {
		super.setup(activity);
		mActivity = activity;
		Logger.debug(TAG, "Setup miui interstitial AD provider");
		// getChannelId returns appId, so this adapter, like the other two, initialises the SDK
		// with appId.
		XiaomiInit.initMiAdSdk(activity, getChannelId());

		FrameLayout.LayoutParams frameLayoutParams = null;

		// Orientation is sampled once here; in landscape the container width is the value of
		// GetPhoneScreenHeight minus 100, so a result of 1080 gives a 980-pixel-wide,
		// wrap-content-high container centred in the dialog.
		if (AppAllocation.Init(activity).GetScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {

			/*宽*/
			frameLayoutParams = new FrameLayout.LayoutParams(AppAllocation.Init(activity).GetPhoneScreenHeight() - 100,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			frameLayoutParams.gravity = Gravity.CENTER;
			mContainer = new FrameLayout(activity);
			mContainer.setLayoutParams(frameLayoutParams);

		} else {


			// In portrait the container fills its parent.
			frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			frameLayoutParams.gravity = Gravity.CENTER;
			mContainer = new FrameLayout(activity);
			mContainer.setLayoutParams(frameLayoutParams);
		}

		// Kept GONE until show sets it VISIBLE just before attaching it to the dialog.
		mContainer.setVisibility(View.GONE);

		// 创建mAdTemplate实例，传入应用Context和slotId
		mAdTemplate = new MMAdTemplate(activity.getApplicationContext(), getPlacementId());
		// sdk进行初始化操作，建议在对mAdTemplate进行load操作时，确保已经进行了onCreate
		mAdTemplate.onCreate();

	}

	@Override
	public void fetch(Activity activity) {
		Logger.debug(TAG, "fetch miui interstitial AD provider");


		// A dialog left open by an earlier show is dismissed before its container is emptied and
		// reused.
		if(interstitialShowDialog != null && interstitialShowDialog.isShowing()){


			Log.d(TAG, "fetch: " +"dismiss");

			interstitialShowDialog.dismiss();
		}

		// Removing the previous ad's views leaves the container holding only what the next load
		// renders.
		mContainer.removeAllViews();


		MMAdConfig adConfig = new MMAdConfig();
		// Requests a landscape image, 1920 wide by 1080 high, the reverse of the other two
		// adapters.
		adConfig.imageHeight = 1080;
		adConfig.imageWidth = 1920;


		// Both orientations currently get zero padding.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

			mContainer.setPadding(0, 0, 0, 0);

		}else{
			mContainer.setPadding(0, 0, 0, 0);
		}

		adConfig.setTemplateContainer(mContainer);
		// Results arrive in adInterstitialLoad, which sets mTemplateAd and reports ready or
		// failed.
		mAdTemplate.load(adConfig, adInterstitialLoad);


	}


	@Override
	public void show(Activity activity) {

		Logger.error(TAG, "Let's show miui interstitial");
		// With no loaded ad, a show failure is reported at once and no dialog opens.
		if(mTemplateAd == null)
		{
			onAdShowFail();
			return;
		}

		// Order: make the container visible, put it in the dialog and show it, then ask the ad to
		// render, with events going to adNativeShow.
		mContainer.setVisibility(View.VISIBLE);
		showDialog(mContainer);
		mTemplateAd.showAd(adNativeShow);

	}

	private void adLoadFailed() {
		Logger.info(TAG, "Mi interstitial SDK onAdFailed");
		super.onAdLoadFailed(O7LoadStatus.OTHER);
	}

	private void adShowSuccess() {
		Logger.info(TAG, "Mi interstitial onAdShow");
		super.onAdShowSuccess();
	}

	private void adShowFail() {
		Logger.info(TAG, "Mi interstitial onAdShow");
		super.onAdShowFail();
	}

	private void adReady() {
		Logger.info(TAG, "Mi interstitial SDK onAdReady");
		super.onAdLoadSuccess();
	}

	private void adClicked() {
		Logger.info(TAG, "Mi interstitial SDK onAdClick");
		super.onAdClicked();
	}

	private void adClosed() {
		Logger.info(TAG, "Mi interstitial SDK onAdClose");
		// The close event always passes false to the base class.
		super.onAdClosed(false);
	}

	@Override
	public String getPlacementId() {
		// Returns interstitialId, which setup uses as the slot id for MMAdTemplate.
		return getGridParams().interstitialId;
	}

	
	public String getChannelId() {
		return getGridParams().appId;
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	/**
	 * Mi Template ad层
	 */
	private MMAdTemplate.TemplateAdListener	adInterstitialLoad			= new MMAdTemplate.TemplateAdListener() {

																			/**
																			 * 当模板信息流广告加载成功调用
																			 */
																			@Override
																			public void onTemplateAdLoaded(
					List<MMTemplateAd> mmTemplateAdList) {
																				// A null or empty list counts as a load failure;
																				// when several ads arrive, only the first is kept.
																				if (mmTemplateAdList != null && mmTemplateAdList.size() > 0) {
																					Log.d(TAG, "onTemplateAdLoaded:  " + mmTemplateAdList.size());
																					mTemplateAd = mmTemplateAdList.get(0);
																					adReady();
																				}else{
																					adLoadFailed();
																				}
																			}

																			/**
																			 * 当模板信息流广告加载失败调用
																			 */
																			@Override
																			public void onTemplateAdLoadError(
					MMAdError error) {
																				Log.d(TAG, "onTemplateAdLoadError:  " + error.toString());
																				// Every template load error is reported with status
																				// OTHER.
																				adLoadFailed();
																			}
																		};


	/**
	 * Mi 显示
	 */
	private MMTemplateAd.TemplateAdInteractionListener	adNativeShow	= new MMTemplateAd.TemplateAdInteractionListener() {

																			/**
																			 * 渲染过程中遇到错误时调用
																			 */
																			@Override
																			public void onError(MMAdError error) {
																				// Render errors report a show failure and close the
																				// dialog so it does not stay on screen empty.
																				adShowFail();
																				if (interstitialShowDialog != null)
																					interstitialShowDialog.dismiss();
																			}

																			/**
																			 * 模板信息流广告渲染成功后展示时调用，此时模板信息流广告已到达展示状态，可以通过onError()回调得知展示状态
																			 */
																			@Override
																			public void onAdShow() {
																				adShowSuccess();
																			}

																			/**
																			 * 用户点击模板信息流广告时调用
																			 */
																			@Override
																			public void onAdClicked() {
																				// A click ends the display: the dialog is dismissed,
																				// then both a click and a close are reported to the
																				// base class.
																				if (interstitialShowDialog != null)
																					interstitialShowDialog.dismiss();
																				adClicked();
																				adClosed();
																			}

																			/**
																			 * 模板信息流广告被关闭时调用
																			 */
																			@Override
																			public void onAdDismissed() {
																				// Dismissal reports the close first, then closes the
																				// hosting dialog.
																				adClosed();
																				if (interstitialShowDialog != null)
																					interstitialShowDialog.dismiss();
																			}

																			@Override
																			public void onAdRenderFailed() {
																				adShowFail();
																				if (interstitialShowDialog != null)
																					interstitialShowDialog.dismiss();
																			}

																			// Intentionally empty; load success is already
																			// reported through the template load listener.
																			@Override
																			public void onAdLoaded() {

																			}
																		};

	/**
	 * Per-adapter ids: appId for SDK initialisation and interstitialId for the template slot.
	 */
	public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

		public String	appId;
		public String	interstitialId;

		@Override
		protected String getParams() {
			// Reports interstitialId as the placement, unlike the other two adapters, which report
			// appId.
			return "placement=" + interstitialId;
		}

	}

	/**
	 * Requires mActivity from setup; the dialog is built once with no title and a transparent
	 * background, then every call sets the container as its content and shows it.
	 */
	private void showDialog(FrameLayout frameLayout) {
		if (interstitialShowDialog == null) {
			interstitialShowDialog = new Dialog(mActivity);
			// The user cannot close the dialog with the back key; it closes only through the ad
			// callbacks or the next fetch.
			interstitialShowDialog.setCancelable(false);
			interstitialShowDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			interstitialShowDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		interstitialShowDialog.setContentView(frameLayout);
		interstitialShowDialog.show();
	}
	/**
	 * Has an empty body, so calling it has no effect.
	 */
	public static void ShowBanner(boolean isShow){
	}

}
