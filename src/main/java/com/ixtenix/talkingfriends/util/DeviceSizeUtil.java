/*
 * Reads boolean resource flags, which Android picks per device configuration, to decide
 * interstitial use, tablet sizing and the extra-large layout.
 */
package com.ixtenix.talkingfriends.util;

import android.content.Context;

import com.ixtenix.talkingfriends.R;

public class DeviceSizeUtil {

	public static boolean useInterstitials(Context ctx) {
		return ctx.getResources().getBoolean(R.bool.useInterstitials);
	}

	public static boolean isTabletSize(Context context) {
		return context.getResources().getBoolean(R.bool.isTablet);
	}

	public static boolean isXLargeLayout(Context context) {
		return context.getResources().getBoolean(R.bool.xlargeLayout);
	}

}
