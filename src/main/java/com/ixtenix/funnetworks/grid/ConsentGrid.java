package com.ixtenix.funnetworks.grid;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The consent part of the grid ("pC.iGC"), kept in the grid preferences: {"gdpr": is the player in a
 * GDPR country, "v": version of the partner list, "partners": [{"id": ..., "name": ...}]}.
 */
public class ConsentGrid {
    private static final String TAG = ConsentGrid.class.getName();

    private static final String PREF_CONSENT_GRID = "consentGrid";

    public static final String KEY_GDPR_COUNTRY = "gdpr";
    public static final String KEY_VERSION = "v";
    public static final String KEY_PARTNERS = "partners";
    public static final String KEY_PARTNER_ID = "id";
    public static final String KEY_PARTNER_NAME = "name";

    public static void onReceiveNewGrid(JSONObject consentGrid, Context context) {
        // Replaces the stored copy whole. apply() writes to disk in the background, but a read
        // right after already sees the new value.
        Util.getGridSharedPreferences(context).edit().putString(PREF_CONSENT_GRID, consentGrid.toString()).apply();
    }

    /** @return the consent grid of the last grid, null when none came */
    public static JSONObject getConsentGrid(Context context) {
        // Null, not an empty object, when no grid has arrived yet, so callers must check for it.
        String json = Util.getGridSharedPreferences(context).getString(PREF_CONSENT_GRID, null);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Logger.warning(TAG, "Consent grid is not parsable", e);
            return null;
        }
    }
}
