package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.support.v4.content.FileProvider;

/**
 * The app's file provider (manifest: authority "packageName.funnetworkfileprovider", paths @xml/file_paths),
 * used to hand recorded videos and images to other apps.
 */
public class FunnetworkFileProvider extends FileProvider {
    public static String getFileProviderAuth(Context context) {
        // Must match the authority declared for this provider in the manifest, or getUriForFile
        // fails.
        return context.getPackageName() + ".funnetworkfileprovider";
    }
}
