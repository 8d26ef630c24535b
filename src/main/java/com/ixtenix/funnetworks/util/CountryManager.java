package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;


/**
 * The country the player chose in the settings (it overrides the one the backend tells from the
 * connection) and the list of countries to choose from (arrays country_codes, country_names).
 */
public class CountryManager {
    private static final String KEY_COUNTRY_CODE = "countryCodeOverride";

    private static SharedPreferences getPreferences(Context context) {
        return Util.getAppSharedPreferences(context);
    }

    /** @return the country the player chose, null when none */
    public static String getCountryCode(Context context) {
        return getPreferences(context).getString(KEY_COUNTRY_CODE, null);
    }

    /**
     * A null code removes the key from the preferences, which turns the override off. apply()
     * writes in the background but is seen by reads at once.
     */
    public static void setCountryCode(Context context, String countryCode) {
        getPreferences(context).edit().putString(KEY_COUNTRY_CODE, countryCode).apply();
    }

    public static boolean isCountryCodeOverrideEnabled(Context context) {
        // True for any stored code; only a removed key turns the override off.
        return getPreferences(context).contains(KEY_COUNTRY_CODE);
    }

    /** @return the country the backend told in the last grid answer, null when not known */
    public static String getBackendCountryCode(Context context) {
        return FunNetworks.getCC(context);
    }

    /** @return the ISO codes of the countries the player can choose, in the order of {@link #getCountryNames} */
    public static String[] getCountryCodes(Context context) {
        // Same length and order as the names; index i in each describes one country.
        return context.getResources().getStringArray(R.array.country_codes);
    }

    /** @return the names of the countries the player can choose */
    public static String[] getCountryNames(Context context) {
        return context.getResources().getStringArray(R.array.country_names);
    }

    /** Reports the chosen country (p1) and whether the player chose it in the settings (p2). */
    public static void sendEvent(String countryCode, boolean fromSettings, Context context) {
        BigQueryTracker tracker = GridManager.getBigQueryTracker();
        // Without a tracker, the event is dropped and nothing is sent.
        if (tracker == null) {
            return;
        }
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder("app-features", "country-change");
        builder.setP1(countryCode);
        builder.setP2(String.valueOf(fromSettings));
        tracker.addEvent(builder.build(context), true);
    }
}
