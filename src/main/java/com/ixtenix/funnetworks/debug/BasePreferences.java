package com.ixtenix.funnetworks.debug;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.DebugUtils;

/**
 * Base of the settings screen: builds it (addPreferences, then initPreferences) and, in development
 * builds, adds a development category (development backend, consume purchases, buy the subscription
 * bundle, which ad manager runs).
 */
public abstract class BasePreferences extends PreferenceActivity {
    static final String DEVEL_CATEGORY = "devel_category";
    static final String CONSUME_IAPS = "consumeIaps";
    static final String PURCHASE_SUBSCRIPTION_BUNDLE = "purchaseSubscriptionBundle";
    static final String AD_MANAGER = "adManager";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen starts empty, so every entry must be added in code by addPreferences before
        // initPreferences looks any up.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
        addPreferences();
        initPreferences();
    }

    /** @return whether the development entries are shown */
    protected boolean isDevelBuild() {
        // Any build type at or below DEVEL counts as development, not DEVEL alone.
        return AppConfig.getO7BuildType() <= AppConfig.DEVEL;
    }

    /** Adds the preferences of the screen; subclasses add theirs after calling super. */
    protected void addPreferences() {
        // Release builds add nothing here, so later lookups of the development keys return null.
        if (!isDevelBuild()) {
            return;
        }
        PreferenceScreen screen = getPreferenceScreen();
        PreferenceCategory devel = new PreferenceCategory(this);
        devel.setKey(DEVEL_CATEGORY);
        devel.setTitle(R.string.pref_devel_category);
        screen.addPreference(devel);

        CheckBoxPreference develBe = new CheckBoxPreference(this);
        develBe.setKey(DebugUtils.PREF_USE_DEVEL_BE);
        develBe.setTitle(R.string.pref_use_devel_be);
        develBe.setDefaultValue(false);
        devel.addPreference(develBe);

        Preference consume = new Preference(this);
        consume.setKey(CONSUME_IAPS);
        consume.setTitle(R.string.pref_consume_iaps);
        devel.addPreference(consume);

        Preference bundle = new Preference(this);
        bundle.setKey(PURCHASE_SUBSCRIPTION_BUNDLE);
        bundle.setTitle(R.string.pref_purchase_subscription_bundle);
        devel.addPreference(bundle);

        Preference adManager = new Preference(this);
        adManager.setKey(AD_MANAGER);
        adManager.setTitle(R.string.pref_ad_manager);
        // Display only: it shows which ad manager runs, so it is not clickable and has no click
        // branch below.
        adManager.setSelectable(false);
        devel.addPreference(adManager);
    }

    /** Fills in the preferences once all are added; subclasses call super first. */
    public void initPreferences() {
        // Null in release builds, where the development category was never added.
        Preference adManager = findPreference(AD_MANAGER);
        if (adManager != null) {
            adManager.setSummary(getString(isAdManagerFake() ? R.string.pref_ad_manager_fake : R.string.pref_ad_manager_live));
        }
    }

    /** Consumes the player's purchases (development: to buy them again). */
    protected abstract void consumeIaps();

    protected abstract void purchaseSubscriptionBundle();

    protected abstract boolean isAdManagerFake();

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Keys may be null; calling equals on the constants handles that without a check.
        String key = preference.getKey();
        if (CONSUME_IAPS.equals(key)) {
            consumeIaps();
            return true;
        }
        if (PURCHASE_SUBSCRIPTION_BUNDLE.equals(key)) {
            purchaseSubscriptionBundle();
            return true;
        }
        // Every other entry, including the development backend checkbox, keeps the platform's
        // default handling.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
