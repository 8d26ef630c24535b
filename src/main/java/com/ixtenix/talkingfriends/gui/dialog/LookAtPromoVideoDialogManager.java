/*
 * Decides whether to offer a promo video and builds the dialog that offers it. All promo data
 * comes from the "prefs" SharedPreferences, and per-URL "already answered" flags live in a
 * separate "promoVideo" store. checkAndLookAtPromoVideo applies the URL, connectivity and
 * seen-before checks and then calls lookAtPromoVideo. That method builds the dialog, sends an
 * impression request each time it is shown, and records yes or no answers through
 * lookAtPromoVideoDialogAnswered, which opens the click URL on acceptance.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialog;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.util.Util;

public class LookAtPromoVideoDialogManager {
	
	private final MainProxy main;
	
	public LookAtPromoVideoDialogManager(MainProxy main) {
		this.main = main;
	}
	
	/**
	 * Returns null rather than a dialog when there is no promo URL, the device is offline, or this
	 * URL was already answered and the always-show setting is off.
	 */
	public Dialog checkAndLookAtPromoVideo(YesNoDialogCallback callback) {
		SharedPreferences mainPrefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		
		String promoVideoUrl = mainPrefs.getString("promoVideoUrl", null);
		
		if (promoVideoUrl == null) {
			return null;
		}
		
		if (!Util.isOnline(main)) {
			return null;
		}
		
		SharedPreferences promoVideoPrefs = main.getSharedPreferences("promoVideo", Context.MODE_PRIVATE);
		
		// The flag key is the promo URL itself, so storing a new URL makes the dialog eligible
		// again with no extra reset.
		if (promoVideoPrefs.getBoolean(promoVideoUrl, false)) {
			if (!main.getPreferences().getBoolean("settings.alwaysShowPromoVideoDialog", false)) {
				return null;
			}
		}
		
		return lookAtPromoVideo(callback);
	}
	
	/**
	 * Skips the online and already-seen checks, so it builds a dialog whenever a promo URL is
	 * stored.
	 */
	public Dialog lookAtPromoVideo(final YesNoDialogCallback callback) {
		SharedPreferences mainPrefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		
		String promoVideoUrl = mainPrefs.getString("promoVideoUrl", null);
		
		if (promoVideoUrl == null) {
			return null;
		}
		
		O7AlertDialog dialog = new O7AlertDialog(main);
		
		O7AlertDialogView view = dialog.getAlertDialogView();
		
		// A missing promo text yields an empty message rather than null.
		String text = mainPrefs.getString("promoVideoText", "");
		
		view.setMessage(text);
		
		// Background choice: a drawable named by the promo_small_background string resource,
		// looked up by name at runtime and given extra bottom padding and a bigger text size;
		// otherwise the ad-labelled background when GridManager says so; otherwise the plain one.
		if (!TextUtils.isEmpty(main.getString(R.string.promo_small_background))) {
			Resources resources = main.getResources();
			
			view.setDialogBackground(resources.getDrawable(resources.getIdentifier(main.getString(R.string.promo_small_background), "drawable", main.getPackageName())));
			view.setMessagePadding(0, 0, 0, (int) main.getResources().getDimension(R.dimen.small_margin));
			
			view.setMessageTextSize(main.getResources().getDimension(R.dimen.style_big_text_size));
		} else if (GridManager.shouldShowAdLabel(main)) {
			view.setDialogBackground(main.getResources().getDrawable(R.drawable.dialog_background_ad));
		} else {
			view.setDialogBackground(main.getResources().getDrawable(R.drawable.dialog_background));
		}
		
		view.setOnPositiveButtonListener(new O7AlertDialogView.OnPositiveButtonListener() {
			public void onPositiveButton(Dialog dialog) {
				// The positive path dismisses the dialog before recording the answer and opening
				// the click URL, whereas the negative path records first and dismisses last.
				dialog.dismiss();
				
				lookAtPromoVideoDialogAnswered(true);
				
				if (callback != null) {
					callback.onYes();
				}
			}
		});
		
		view.setOnNegativeButtonListener(new O7AlertDialogView.OnNegativeButtonListener() {
			public void onNegativeButton(Dialog dialog) {
				lookAtPromoVideoDialogAnswered(false);
				
				if (callback != null) {
					callback.onNo();
				}
				
				dialog.dismiss();
			}
		});
		
		// A cancel is not recorded as an answer, so the per-URL flag stays unset and the dialog
		// can be offered again.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (callback != null) {
					callback.onCancel();
				}
			}
		});
		
		dialog.init();
		
		// The impression URL is read at show time, not build time, and a request is posted once
		// per show; if it is absent, nothing is sent.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				SharedPreferences prefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
				
				final String promoVideoImpressionUrl = prefs.getString("promoVideoImpressionUrl", null);
				
				if (promoVideoImpressionUrl != null) {
					QueueDispatcher.getInstance().post(new Runnable() {
						@Override
						public void run() {
							MyHttpResponse response = null;
							
							// Any failure is only printed, and the finally block closes the
							// connection whenever a response object was obtained.
							try {
								response = RESTClient.getResponse(promoVideoImpressionUrl);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (response != null) {
									response.closeConnection();
								}
							}
						}
					});
				}
			}
		});
		
		return dialog;
	}
	
	/**
	 * Shared by both buttons: acceptance also opens the click URL, and either answer marks the
	 * current promo URL as answered.
	 */
	protected void lookAtPromoVideoDialogAnswered(boolean accepted) {
		SharedPreferences mainPrefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		
		String promoVideoUrl = mainPrefs.getString("promoVideoUrl", null);
		
		if (promoVideoUrl == null) {
			return;
		}
		
		if (accepted) {
			final String DEFAULT_URL = "";

			// Because promoVideoUrl is known to be non-null here, a missing click URL falls back
			// to the promo URL, and the empty default is never reached.
			String promoVideoClickUrl = mainPrefs.getString("promoVideoClickUrl", mainPrefs.getString("promoVideoUrl", DEFAULT_URL));
			
			ActionUtils.openByUri(main, Uri.parse(promoVideoClickUrl));
		}
		
		SharedPreferences promoVideoPrefs = main.getSharedPreferences("promoVideo", Context.MODE_PRIVATE);
		
		promoVideoPrefs.edit().putBoolean(promoVideoUrl, true).apply();
	}
}
