package com.ixtenix.funnetworks.grid;

import android.content.Context;

import com.ixtenix.funnetworks.util.Util;

import org.json.JSONObject;

/**
 * The user acquisition part of the grid ("uAC"), kept in the grid preferences for the attribution of
 * installs.
 */
public class UserAcquisitionConfiguration {
    private static final String PREF_USER_ACQUISITION = "userAcquisitionConfiguration";

    public static void onReceiveNewGrid(JSONObject configuration, Context context) {
        // Stored whole, replacing the previous copy; nothing in this class reads it back.
        Util.getGridSharedPreferences(context).edit().putString(PREF_USER_ACQUISITION, configuration.toString())
                .apply();
    }
}
