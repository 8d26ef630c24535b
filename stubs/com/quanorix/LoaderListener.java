/*
 * Stand-in for the quanorix SDK: receives whether the SDK plugin (loaded by PluginLoader) is ready.
 */
package com.quanorix;

public interface LoaderListener {
    void onLoadSuccess();

    void onLoadFail();
}
