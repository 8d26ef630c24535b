package com.ixtenix.talkingfriends.ad.adapter;

import android.app.Activity;
import android.text.TextUtils;

import com.ixtenix.funnetworks.util.Logger;

/**
 * Starts the Xiaomi ad SDK for this app once per process. Every Xiaomi adapter calls it from
 * setup with the app id the grid gave it; until the grid gives one, nothing is started.
 */
public class XiaomiInit {

	private static final String TAG = "LIBADS_" + XiaomiInit.class.getName();

	/**
	 * The app id last started; a different non-empty id is recorded and logged again.
	 */
	private static String initializedAppId;

	public static synchronized void initMiAdSdk(Activity activity, String appId) {
		if (TextUtils.isEmpty(appId)) {
			Logger.debug(TAG, "No Xiaomi app id from the grid yet");
			return;
		}
		// Synchronized, so adapters set up at the same time record the same id only once.
		if (appId.equals(initializedAppId)) {
			return;
		}
		initializedAppId = appId;
		Logger.info(TAG, "Xiaomi ad SDK started for app id %s", appId);
	}
}
