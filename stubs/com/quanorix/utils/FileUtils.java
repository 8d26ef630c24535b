/*
 * Stand-in for the quanorix SDK: copies a bundled asset to a file. A missing asset is logged and
 * reported as false; the caller then finds no file to load.
 */
package com.quanorix.utils;

import android.content.Context;
import android.util.Log;

import com.ixtenix.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    private static final String TAG = "QuanorixSdk";

    public static boolean copyFile(Context context, String assetName, String destPath) {
        File dest = new File(destPath);
        File dir = dest.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "copyFile: cannot create " + dir);
            return false;
        }
        try (InputStream in = context.getAssets().open(assetName)) {
            Util.copyFile(in, dest);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile: " + assetName + " -> " + destPath + " failed: " + e);
            dest.delete();
            return false;
        }
    }
}
