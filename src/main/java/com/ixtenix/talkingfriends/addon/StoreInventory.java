package com.ixtenix.talkingfriends.addon;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Where the store's files are: the grid stores the download base URL ("dlBaseUrl") and the add-on
 * limit ("addonLimit") in the "prefs" preferences. Every file is named
 * {@code <folder>/<id>.<height>.a.<file>}, with the frame height of the animations this device
 * uses, so the downloaders can fall back from ".1024.a." to ".1023.a.".
 */
public class StoreInventory {

	private final Context context;
	private final int height;

	/**
	 * @param height frame height of the add-on animations to fetch, e.g. 1024
	 */
	public StoreInventory(Context context, int height) {
		this.context = context;
		this.height = height;
	}

	private SharedPreferences getPrefs() {
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	/**
	 * Ready once the grid has given a download base URL.
	 */
	public boolean isReady() {
		// Read on each call, so a base URL the grid stores later is seen by this same instance.
		String baseUrl = getPrefs().getString("dlBaseUrl", null);
		return baseUrl != null && baseUrl.length() > 0;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Most add-ons that may be enabled at once; 0 until the grid has sent a limit.
	 */
	public int getAddOnNumberLimit() {
		return getPrefs().getInt("addonLimit", 0);
	}

	/**
	 * @param extraSuffix archive name to use instead of the add-on's current one (an older
	 *                    version, e.g. "2.zip"); null for the current one
	 */
	public String getAnimationUrl(AddOn addOn, String extraSuffix) {
		return buildUrl(addOn.getAnimationFolder(), addOn.getId(), extraSuffix == null ? addOn.getAnimationUrls() : extraSuffix);
	}

	public String getIconUrl(AddOn addOn) {
		return buildUrl(addOn.getIconFolder(), addOn.getId(), addOn.getIconUrl());
	}

	public String getPreviewOnUrl(AddOn addOn) {
		return buildUrl(addOn.getPreviewFolder(), addOn.getId(), addOn.getPreviewOnUrl());
	}

	public String getCategoryIconUrl(AddOnCategory category) {
		return buildUrl(category.getFolder(), category.getId(), category.getIconUrl());
	}

	private String buildUrl(String folder, String id, String file) {
		// Without a stored base URL the result starts at the folder; isReady tells whether one is
		// set.
		StringBuilder sb = new StringBuilder(getPrefs().getString("dlBaseUrl", ""));
		// A slash is added after the base and after the folder only when missing, so both may be
		// stored with or without one.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/') {
			sb.append('/');
		}
		if (folder != null && folder.length() > 0) {
			sb.append(folder);
			if (!folder.endsWith("/")) {
				sb.append('/');
			}
		}
		// Example: base "base", folder "icons", id "7", height 1024 and file "icon.png" give
		// "base/icons/7.1024.a.icon.png".
		return sb.append(id).append('.').append(height).append(".a.").append(file).toString();
	}
}
