/*
 * Stand-in for the quanorix SDK: copies a bundled asset to a file. A missing asset is logged and
 * reported as false; the caller then finds no file to load.
 */
package com.quanorix.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "QuanorixSdk";

    public static boolean copyFile(Context context, String assetName, String destPath) {
        File dest = new File(destPath);
        File dir = dest.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "copyFile: cannot create " + dir);
            return false;
        }
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile: " + assetName + " -> " + destPath + " failed: " + e);
            dest.delete();
            return false;
        }
    }
}
