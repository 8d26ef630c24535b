package com.ixtenix.talkingfriends.gui;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.ixtenix.talkingfriends.R;

/**
 * Ad settings every build shows on the settings screen.
 */
public class AdsUiUtils {

	/**
	 * Key of the "no interest based ads" switch in the default preferences; the ads manager reads
	 * it on every resume.
	 */
	public static final String AD_TRACKING_DISABLED = "adTrackingDisabled";

	/**
	 * Adds the ad tracking switch to the given category; nothing is added when the screen has no
	 * such category or already has the switch.
	 */
	public static void addProductionPreferences(PreferenceActivity activity, String categoryKey) {
		PreferenceCategory category = (PreferenceCategory) activity.findPreference(categoryKey);
		// Checking for the key first lets this run on every setup of the screen without adding a
		// second switch.
		if (category == null || category.findPreference(AD_TRACKING_DISABLED) != null) {
			return;
		}
		CheckBoxPreference adTracking = new CheckBoxPreference(activity);
		adTracking.setKey(AD_TRACKING_DISABLED);
		adTracking.setTitle(R.string.ads_tracking_disabled_title);
		adTracking.setSummary(R.string.ads_tracking_disabled_summary);
		// Off by default, so interest based ads stay on until the player opts out.
		adTracking.setDefaultValue(false);
		category.addPreference(adTracking);
	}
}
