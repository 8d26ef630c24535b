/*
 * Stand-in for the quanorix SDK: creates the entry object of the loaded plugin. Since no plugin
 * is ever loaded on this host (see PluginDexLoader), there is no class to create.
 */
package com.quanorix;

import android.content.Context;

public class LoadClass {

    public static Object getObject(Context context) throws ClassNotFoundException {
        throw new ClassNotFoundException("no plugin loaded");
    }
}
