package com.ixtenix.talkingfriends.gui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.R;

import org.json.JSONArray;

import java.util.LinkedList;
import java.util.List;

/**
 * Debug tools of the legacy ad providers (used when the ads library is switched off): a list per
 * ad type to force one provider, and buttons over the game to try ads out.
 */
public class AdsDebugUiUtils {

	private static final String TAG = AdsDebugUiUtils.class.getName();

	/**
	 * Entry of the provider lists that leaves the grid's order in force.
	 */
	public static final String AUTOMATIC = "";

	/**
	 * One list per ad type: its preference key, its title and the grid value naming its providers
	 * (the grid names no offer providers, so that list has only "automatic").
	 */
	public enum ProvidersList {
		BANNERS("bannerProvidersManualList", R.string.ads_debug_banner_providers, "adProviderPriority"),
		INTERSTITIALS("interstitialProvidersManualList", R.string.ads_debug_interstitial_providers, "adProviderPriority"),
		REWARDED_INTERSTITIALS("clipProvidersManualList", R.string.ads_debug_clip_providers, "videoAdProviders"),
		VAST("vastProvidersManualList", R.string.ads_debug_vast_providers, "videoAdProviders"),
		OFFERS("offerProvidersManualList", R.string.ads_debug_offer_providers, null);

		private final String key;
		private final int titleRID;
		private final String gridKey;

		ProvidersList(String key, int titleRID, String gridKey) {
			this.key = key;
			this.titleRID = titleRID;
			this.gridKey = gridKey;
		}
	}

	/**
	 * Adds one list per given type to the category, offering "automatic" and each provider the
	 * grid named for that type.
	 */
	public static void setupProviderPreferenceList(PreferenceActivity activity, String categoryKey, ProvidersList... lists) {
		PreferenceCategory category = (PreferenceCategory) activity.findPreference(categoryKey);
		if (category == null) {
			Logger.debug(TAG, "No category %s", categoryKey);
			return;
		}
		SharedPreferences gridPrefs = activity.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE);
		for (ProvidersList list : lists) {
			// If a list is already on the screen, it is left as it is. Calling this again never
			// adds a second copy.
			if (category.findPreference(list.key) != null) {
				continue;
			}
			List<String> providers = new LinkedList<String>();
			// The automatic entry is added first so that it sits at index 0, where its raw value
			// is shown under a label.
			providers.add(AUTOMATIC);
			if (list.gridKey != null) {
				providers.addAll(readProviders(gridPrefs.getString(list.gridKey, null)));
			}

			String[] values = providers.toArray(new String[providers.size()]);
			// The entries copy the values, so each provider is shown under its own name. Only the
			// first entry is relabelled.
			String[] entries = values.clone();
			entries[0] = activity.getString(R.string.ads_debug_automatic);

			ListPreference preference = new ListPreference(activity);
			preference.setKey(list.key);
			preference.setTitle(list.titleRID);
			preference.setDialogTitle(list.titleRID);
			preference.setEntries(entries);
			preference.setEntryValues(values);
			preference.setDefaultValue(AUTOMATIC);
			// The preference is added before the summary is read, because the saved value is
			// loaded only when the preference joins the screen.
			category.addPreference(preference);
			preference.setSummary(preference.getEntry());
			preference.setOnPreferenceChangeListener((pref, newValue) -> {
				ListPreference listPreference = (ListPreference) pref;
				int index = listPreference.findIndexOfValue((String) newValue);
				// findIndexOfValue gives -1 for a value that is not among the entries, and the
				// summary is then cleared. Returning true lets the new value be stored.
				pref.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
				return true;
			});
		}
	}

	/**
	 * The grid stores each list as a JSON array of names; a missing or broken value gives none.
	 */
	private static List<String> readProviders(String json) {
		List<String> providers = new LinkedList<String>();
		if (json == null) {
			return providers;
		}
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				String name = array.optString(i, null);
				// Empty and repeated names are skipped, so each entry value appears only once in
				// the list.
				if (name != null && name.length() > 0 && !providers.contains(name)) {
					providers.add(name);
				}
			}
		} catch (Exception e) {
			Logger.warning(TAG, "Cannot read providers %s", json);
		}
		return providers;
	}

	/**
	 * Puts three small buttons at the bottom of the game screen: test interstitial, settings, test
	 * clip. Showing them again replaces the earlier ones.
	 */
	public static void showDebugBtns(View.OnClickListener testPostitialOnClick, View.OnClickListener debugSettingsOnClick,
			View.OnClickListener testClipOnClick, Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (content == null) {
			return;
		}
		// The old row is found by its id and removed, so repeated calls replace the buttons
		// instead of stacking them.
		View old = content.findViewById(R.id.adsDebugButtons);
		if (old != null) {
			content.removeView(old);
		}

		LinearLayout buttons = new LinearLayout(activity);
		buttons.setId(R.id.adsDebugButtons);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.addView(createButton(activity, R.string.ads_debug_test_interstitial, testPostitialOnClick));
		buttons.addView(createButton(activity, R.string.settings, debugSettingsOnClick));
		buttons.addView(createButton(activity, R.string.ads_debug_test_clip, testClipOnClick));

		// The content view is a FrameLayout, hence the FrameLayout params. The row sits
		// bottom-centre over the game.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		content.addView(buttons, params);
	}

	private static Button createButton(Activity activity, int textRID, View.OnClickListener listener) {
		Button button = new Button(activity);
		button.setText(textRID);
		button.setOnClickListener(listener);
		return button;
	}
}
