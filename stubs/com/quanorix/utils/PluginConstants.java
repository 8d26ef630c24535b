/*
 * Stand-in for the quanorix SDK: names used by PluginLoader for the bundled plugin dex. The file
 * name is VERSION_PREFIX + version + VERSION_END, e.g. quanorix_plugin_1.0.0.jar, read from the
 * assets and copied under filesDir/PLUGIN_DIR. No such asset ships on this host.
 */
package com.quanorix.utils;

public class PluginConstants {
    public static final String PLUGIN_DIR = "quanorix_plugin";
    public static final String PLUGIN_NAME_KEY = "plugin_name";
    public static final String VERSION_PREFIX = "quanorix_plugin_";
    public static final String VERSION_END = ".jar";
    public static final String NEW_PLUGIN_NAME = VERSION_PREFIX + "1.0.0" + VERSION_END;
}
