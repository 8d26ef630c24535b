/*
 * Builds the settings screen on top of BasePreferences and routes its clicks to the main activity
 * and app-wide services. onCreate adds production ad preferences and, for low build-type values,
 * ad-provider pick lists. addPreferences appends the common XML after the base entries, and
 * initPreferences then prunes the notification and consent entries and wires the country list.
 * onPreferenceTreeClick lets the base class handle a click first and only then acts on the
 * notification, superstar and consent keys. Resuming and pausing start and stop the application's
 * usage timer, and every pause also re-runs setupClips on the main activity.
 */
package com.ixtenix.talkingfriends;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.consent.ConsentFromSceneType;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.debug.BasePreferences;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.util.CountryManager;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.gui.AdsDebugUiUtils;
import com.ixtenix.talkingfriends.gui.AdsUiUtils;
import com.ixtenix.talkingfriends.gui.view.consent.ConsentDialog;
import com.ixtenix.talkingfriends.offers.Offers;

import java.util.Arrays;

/**
 * Main project preferences
 */
public abstract class CommonPreferences extends BasePreferences implements SharedPreferences.OnSharedPreferenceChangeListener
{

	public final static String SUPERSTAR_MODE = "superstarMode";

    public static final String COUNTRY = "country";

    public static final String NOTIFICATIONS_CATEGORY = "notifications_category";
    public static final String SETTINGS_CATEGORY ="settings_category";
    private static final String ADS_DEBUG_CATEGORY ="devel_ads_category";
    public static final String NOTIFICATIONS = "notifications";
    public static final String CONSENT = "consent" ;
	
	private boolean refreshOffers = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        AdsUiUtils.addProductionPreferences(this, SETTINGS_CATEGORY);
		// Provider pick lists are added to ADS_DEBUG_CATEGORY only when the build type value is 1
		// or less; any higher value skips them.
		if(AppConfig.getO7BuildType() <= 1) {
            // USE_O7_ADS_LIBRARY starts as true and is overwritten by O7AdsManager.onCreate from
            // the stored legacy flag, which decides whether the new or the legacy list builder
            // runs; only the legacy one adds VAST and offers lists.
            if (O7AdsManager.USE_O7_ADS_LIBRARY) {
                AdsPreferenceUtil.setupProviderPreferenceList(this, ADS_DEBUG_CATEGORY, AdsPreferenceUtil.ProvidersList.BANNERS, AdsPreferenceUtil.ProvidersList.INTERSTITIALS, AdsPreferenceUtil.ProvidersList.REWARDED_INTERSTITIALS,AdsPreferenceUtil.ProvidersList.NATIVE_ADS);
            } else {
                AdsDebugUiUtils.setupProviderPreferenceList(this, ADS_DEBUG_CATEGORY,
                        AdsDebugUiUtils.ProvidersList.BANNERS,
                        AdsDebugUiUtils.ProvidersList.INTERSTITIALS,
                        AdsDebugUiUtils.ProvidersList.REWARDED_INTERSTITIALS,
                        AdsDebugUiUtils.ProvidersList.VAST,
                        AdsDebugUiUtils.ProvidersList.OFFERS);
            }
		} 
	}
	
	@Override
	protected void addPreferences() {
		super.addPreferences();
		// Runs after the base entries, so common_preferences is appended below them;
		// initPreferences later looks up keys from this XML.
		addPreferencesFromResource(R.xml.common_preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();

		TalkingFriendsApplication.startUsageTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		TalkingFriendsApplication.stopUsageTimer();
		
		if (refreshOffers) {
			refreshOffers = false;
			Offers.init(getApplicationContext());
		}

		// Runs on every pause, not only when something changed, so clip setup picks up whatever
		// was altered on this screen.
		TalkingFriendsApplication.getMainActivity().setupClips();
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// The base class gets the first chance at every click; if it consumes the click, none of
		// the keys below are handled here.
		if (super.onPreferenceTreeClick(preferenceScreen, preference)) {
			return true;
		};
		
		final String k = preference.getKey();
		// A keyless preference is reported as handled, so it is not passed on further.
		if (k == null) return true;

		SharedPreferences.Editor edit = Util.getAppSharedPreferences(this).edit();
		SharedPreferences.Editor gridsEdit = Util.getGridSharedPreferences(this).edit();

		switch(k) {

			case NOTIFICATIONS:
				// By the time of the click the checkbox has already toggled, so checked means push
				// was just enabled.
				if (((CheckBoxPreference) preference).isChecked()) {
					PushHandler.register(this);				
				} else {
					PushHandler.unregister(this);
				}				
				break;

			case SUPERSTAR_MODE:
				TalkingFriendsApplication.setSuperStarMode(((CheckBoxPreference)preference).isChecked());
				break;

			case CONSENT:
				ConsentDialog consentDialog =new ConsentDialog(TalkingFriendsApplication.getMainActivity());
				consentDialog.setMode(ConsentFromSceneType.SETTINGS);

				consentDialog.enableCloseButton();
				// The dialog is built on the main activity rather than on this screen, so it can
				// still be shown after this screen is finished.
				finish();
				consentDialog.show();
				break;

			default:
				// Unknown keys return false before either editor is applied, which leaves the
				// click to normal framework handling.
				return false;
		}

		edit.apply();

		gridsEdit.apply();
		
		return true;
	}
	
	@Override
	public void initPreferences() {
		super.initPreferences();

		final PreferenceCategory notificationsCategory = (PreferenceCategory) findPreference(NOTIFICATIONS_CATEGORY) ;
		final PreferenceCategory settingsCategory =(PreferenceCategory) findPreference(SETTINGS_CATEGORY);

		SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

		// The notifications checkbox is removed when settings disallow push or the private prefs
		// file has no pnp entry; the category is dropped as well if that leaves it empty.
		if (!TalkingFriendsApplication.getSettings().allowPush() || !prefs.contains("pnp")) {
			CheckBoxPreference notifications = (CheckBoxPreference) findPreference(NOTIFICATIONS);
			if (notificationsCategory != null && notifications != null) {
				notificationsCategory.removePreference(notifications);
			}

			if (notificationsCategory != null && notificationsCategory.getPreferenceCount() == 0) {
				getPreferenceScreen().removePreference(notificationsCategory);
			}
		}
		// remove consent if it was not GDPR country or if he did not passed age-gate
		Preference consentPreference = getPreferenceManager().findPreference(CONSENT);
		// The consent entry stays only when both conditions hold: the country is a GDPR country
		// and the age gate state is AGE_GATE_PASSED.
		if (consentPreference != null && (!ConsentTool.getInstance(getApplicationContext()).isGdprCountry() ||
				AgeGateInfo.getAgeGateState(getApplicationContext()) != AgeGateState.AGE_GATE_PASSED )) {
			settingsCategory.removePreference(consentPreference);
		}

		initCountryPreference((ListPreference) findPreference(COUNTRY));
	}
	
	private void initCountryPreference(ListPreference countryList) {
        Context ctx = getApplicationContext();
        try {
            // The locally stored code wins, and the backend code is used only when the local one
            // is empty; any exception leaves the list's current value untouched.
            if (!TextUtils.isEmpty(CountryManager.getCountryCode(ctx))) {
                countryList.setValue(CountryManager.getCountryCode(ctx));
            } else if (!TextUtils.isEmpty(CountryManager.getBackendCountryCode(ctx))) {
                countryList.setValue(CountryManager.getBackendCountryCode(ctx));
            }
        } catch (Exception e) {
            // Whops nothing to set
        }

		// getEntry is the display name that matches the current value, so the summary shows the
		// country name rather than its code.
		countryList.setSummary(countryList.getEntry());
		countryList.setOnPreferenceChangeListener((pref, newValue) -> {
            // The names and codes arrays are read as parallel: the new code's index in the codes
            // array picks the name, so a code at index 3 shows names[3].
            pref.setSummary(CountryManager.getCountryNames(ctx)[Arrays.asList(CountryManager.getCountryCodes(ctx)).indexOf(newValue.toString())]);
            CountryManager.setCountryCode(ctx, newValue.toString());
            CountryManager.sendEvent(newValue.toString(), true, ctx);
            // After the code is stored and the event sent, the main activity's grid manager
            // re-checks with reason COUNTRY_CHANGE.
            TalkingFriendsApplication.getMainActivity().getGridManager().gridCheck(GridRefreshReason.COUNTRY_CHANGE);
            // Returning true lets the ListPreference persist newValue as its own value.
            return true;
        });
	}

	@Override
	protected void consumeIaps() {
		TalkingFriendsApplication.getMainActivity().getPurchaseManager().consumeDebug();
	}
	

	@Override
	protected void purchaseSubscriptionBundle() {
        PurchaseManager purchaseManager = TalkingFriendsApplication.getMainActivity().getPurchaseManager();
        purchaseManager.buy(purchaseManager.getSubscriptionBundleId());	
    }
	

	@Override
	protected boolean isAdManagerFake() {
		// Reports the ad manager as fake to BasePreferences on every call.
		return true;
	}

}
