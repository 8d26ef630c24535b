package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.AppConfig;

/**
 * Debug switches read once at start: whether the development backend is used (app preference
 * "useDevelBeConfiguration", honoured in debug builds only).
 */
public class DebugUtils {
    public static final String PREF_USE_DEVEL_BE = "useDevelBeConfiguration";

    /**
     * False until init runs.
     */
    private static boolean useDevelBe;

    /**
     * Reads the preference once; a later change takes effect only when init runs again.
     */
    public static void init(Activity activity) {
        SharedPreferences prefs = Util.getAppSharedPreferences(activity);
        // Build types at or below DEVEL may use the development backend; the preference is ignored
        // otherwise.
        useDevelBe = AppConfig.getO7BuildType() <= AppConfig.DEVEL && prefs.getBoolean(PREF_USE_DEVEL_BE, false);
    }

    public static boolean useDevelBeConfiguration() {
        return useDevelBe;
    }
}
