/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): the ads debug settings. In debug builds
 * the settings screen gets one list per ad format to pick a provider instead of the waterfall, and
 * the game gets buttons to show a test interstitial or rewarded video. The choices are kept in the
 * app's default preferences.
 */
package com.ixtenix.ads.utils.preferences;

import android.app.Activity;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.interfaces.O7AdType;

import java.util.List;

public class AdsPreferenceUtil {
    private static final String DEBUG_BUTTONS_TAG = "o7AdsDebugButtons";

    /** The provider lists of the debug settings, by ad format. */
    public enum ProvidersList {
        BANNERS("bannerProvidersManualList", "Banner provider", O7AdType.BANNER),
        INTERSTITIALS("interstitialProvidersManualList", "Interstitial provider", O7AdType.INTERSTITIAL),
        REWARDED_INTERSTITIALS("clipProvidersManualList", "Rewarded video provider", O7AdType.REWARDED),
        NATIVE_ADS("nativeProvidersManualList", "Native ad provider", O7AdType.NATIVE_AD);

        private final String key;
        private final String title;
        private final O7AdType adType;

        ProvidersList(String key, String title, O7AdType adType) {
            this.key = key;
            this.title = title;
            this.adType = adType;
        }
    }

    /**
     * Adds the given provider lists to the settings category (made if the screen lacks it). Each
     * list offers "Waterfall" (no manual pick) and the registered providers of its format.
     */
    public static void setupProviderPreferenceList(PreferenceActivity activity, String categoryKey,
                                                   ProvidersList... lists) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        if (screen == null) {
            return;
        }
        Preference found = screen.findPreference(categoryKey);
        PreferenceCategory category;
        if (found instanceof PreferenceCategory) {
            category = (PreferenceCategory) found;
        } else {
            category = new PreferenceCategory(activity);
            category.setKey(categoryKey);
            category.setTitle("Ads (debug)");
            screen.addPreference(category);
        }
        for (ProvidersList list : lists) {
            if (category.findPreference(list.key) != null) {
                continue;
            }
            List<String> names = O7Ads.getProviderNames(list.adType);
            CharSequence[] entries = new CharSequence[names.size() + 1];
            CharSequence[] values = new CharSequence[names.size() + 1];
            entries[0] = "Waterfall";
            values[0] = "";
            for (int i = 0; i < names.size(); i++) {
                entries[i + 1] = names.get(i);
                values[i + 1] = names.get(i);
            }
            ListPreference preference = new ListPreference(activity);
            preference.setKey(list.key);
            preference.setTitle(list.title);
            preference.setEntries(entries);
            preference.setEntryValues(values);
            preference.setDefaultValue("");
            preference.setSummary("%s");
            category.addPreference(preference);
        }
    }

    /** The provider picked in a debug list, or null for the waterfall. */
    public static String readAdsWaterfallPreference(Context context, String key) {
        String provider = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        return provider == null || provider.isEmpty() ? null : provider;
    }

    public static boolean isAdsPreferenceChecked(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    /** Puts the debug buttons over the activity's content, once. */
    public static void showDebugBtns(View.OnClickListener testInterstitialOnClick, View.OnClickListener settingsOnClick,
                                     View.OnClickListener testRewardedOnClick, Activity activity) {
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (content == null || content.findViewWithTag(DEBUG_BUTTONS_TAG) != null) {
            return;
        }
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setTag(DEBUG_BUTTONS_TAG);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(debugButton(activity, "Interstitial", testInterstitialOnClick));
        buttons.addView(debugButton(activity, "Settings", settingsOnClick));
        buttons.addView(debugButton(activity, "Rewarded", testRewardedOnClick));
        content.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    private static Button debugButton(Context context, String text, View.OnClickListener onClick) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(onClick);
        return button;
    }
}
