package com.ixtenix.funnetworks.ui.obstructions;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The display obstructions the backend knows for devices whose system does not report them (grid
 * "dI.dOI", kept in the grid preferences as "displayObstructionsInfoConfigJson"). Its form:
 * {"manufacturer/model": {"PORTRAIT": [[left, top, right, bottom], ...], "LANDSCAPE": [...]}}, names
 * in lower case.
 */
public class DisplayObstructionsHelper {
    private static final String TAG = DisplayObstructionsHelper.class.getName();

    static final String PREF_CONFIG = "displayObstructionsInfoConfigJson";

    /**
     * Null when the grid sent no config or sent one that did not parse.
     */
    private static JSONObject config;
    /**
     * Set even when the config is null, so the preferences are read at most once.
     */
    private static boolean loaded;

    /** Takes a new config from the grid (null: the grid sent none). */
    public static synchronized void initDisplayObstructionsOnRemoteConfigChange(Context context, String configJson) {
        config = parse(configJson);
        // Marks the config loaded, so getConfig never replaces it with the stored preference.
        loaded = true;
    }

    private static JSONObject parse(String configJson) {
        if (configJson == null) {
            return null;
        }
        try {
            return new JSONObject(configJson);
        } catch (JSONException e) {
            Logger.warning(TAG, "Display obstructions config is not parsable", e);
            return null;
        }
    }

    /** @return the config from the last grid, null when there is none */
    static synchronized JSONObject getConfig(Context context) {
        if (!loaded) {
            config = parse(Util.getGridSharedPreferences(context).getString(PREF_CONFIG, null));
            loaded = true;
        }
        return config;
    }
}
