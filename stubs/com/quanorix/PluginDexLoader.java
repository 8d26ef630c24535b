/*
 * Stand-in for the quanorix SDK: loads the plugin dex. No plugin dex exists on this host and
 * loading code from a file is not done here, so every load fails and PluginLoader reports
 * onLoadFail.
 */
package com.quanorix;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class PluginDexLoader {
    private static PluginDexLoader instance;

    private PluginDexLoader() {
    }

    public static synchronized PluginDexLoader getInstance(Context context) {
        if (instance == null) {
            instance = new PluginDexLoader();
        }
        return instance;
    }

    public void loadDex(File file) throws IOException {
        throw new IOException("plugin dex loading is not available on this host: " + file);
    }
}
