/*
 * Stand-in for the quanorix SDK: the SDK's own preferences (plugin name, channel ids).
 */
package com.quanorix.utils;

import android.content.Context;

public class PrefsUtils {
    private static final String PREFS_NAME = "quanorix_plugin";

    /** Returns "" when the key was never stored. */
    public static String getString(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
