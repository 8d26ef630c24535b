/*
 * Pairs each app-level permission with its Android manifest permission string, so results coming
 * back from the system can be mapped to enum values.
 */
package com.ixtenix.talkingfriends.permission;

import android.Manifest;

import com.ixtenix.funnetworks.util.Logger;

public enum Permission {

    MICROPHONE(Manifest.permission.RECORD_AUDIO),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);


    private static final String TAG = Permission.class.getSimpleName();
    private final String nativePermission;

    Permission(String nativePermission) {
        this.nativePermission = nativePermission;
    }


    /**
     * Linear search over all constants by exact string match; an unknown string logs a warning and
     * returns null, which callers must check.
     */
    public static Permission getO7ForNativePermission(String nativePermission) {
        for (Permission engine : values()) {
            if (engine.nativePermission.equals(nativePermission)) {
                return engine;
            }
        }
        Logger.warning(TAG, "Permission", "No engine permission found for native permission: %s",
                nativePermission);
        return null;
    }

    public String getNativePermission() {
        return nativePermission;
    }
}
