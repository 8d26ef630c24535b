/*
 * Decides whether and how to ask the user for a runtime permission, and counts each request. Each
 * permission has two counters in the proxy's shared preferences: one under the native permission
 * string, bumped per system prompt result, and one under that string plus "all", bumped each time
 * an explanation dialog is dismissed. A per-session map counts the same dismissals in memory.
 * askForPermission reads these counters to gate new requests. PermissionDialog's dismiss listener
 * and onRequestPermissionsResult update them, and the settings dialog appears once the "all"
 * counter passes one while the permission is still denied.
 */
package com.ixtenix.talkingfriends.permission;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.MainProxy;

import java.util.HashMap;
import java.util.Map;

public class PermissionController {

    private static final String TAG = "PermissionController";

    /**
     * Upper bound on the persisted "all" counter before askForPermission stops asking, unless told
     * to ignore limits.
     */
    private static final int MAX_ASK_TIMES = 2;

    /**
     * At most one explanation request per session, tracked in sessionPermissionRequests.
     */
    private static final int MAX_SESSION_ASK_TIMES = 1;

    private static final int PERMISSION_REQUEST = 56435;

    private final MainProxy mainProxy;

    /**
     * Lives only as long as this controller, so a new controller starts every permission at zero.
     */
    private Map<Permission, Integer> sessionPermissionRequests;

    public PermissionController(MainProxy mainProxy) {
        this.mainProxy = mainProxy;
        sessionPermissionRequests = new HashMap<>();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        // For each returned permission we know, offer the settings dialog if it is still denied,
        // then count one more system prompt for it.
        for (int i = 0; i < permissions.length; i++) {

            Permission o7Permission = Permission.getO7ForNativePermission(permissions[i]);
            if (o7Permission == null) continue;

            showSettingPermissionDialog(o7Permission);
            markSystemPermissionRequested(o7Permission);

            if (Logger.isDebugEnabled()) {
                // Guarded by the length check, because grantResults is read by the same index as
                // permissions.
                boolean isGranted = i < grantResults.length && grantResults[i] == PackageManager
                        .PERMISSION_GRANTED;

                Logger.debug(TAG, "System permission response: granted = %s, for permission: %s",
                        isGranted, o7Permission);
            }
        }

    }


    /**
     * Returns true when it started some UI (a dialog or the system prompt), false when the
     * permission is already granted or the limits block the request.
     */
    public boolean askForPermission(Permission permission, boolean ignoreAskTimes, boolean
            directly) {

        if (checkPermission(permission)) {
            Logger.debug(TAG, "Permission already granted or checking not supported: %s",
                    permission);
            return false;
        }

        int totalAskTime = getPermissionRequestedTimes(permission);

        // Example: with the "all" counter at 2, or one request already made this session, this
        // returns false without showing anything.
        if (!ignoreAskTimes && (
                        totalAskTime >= MAX_ASK_TIMES ||
                        isPermissionDontAskAgain(permission) ||
                        getPermissionRequestedTimesPerSession(
                                permission) >= MAX_SESSION_ASK_TIMES
        )) {
            return false;
        }

        // After "don't ask again" the system prompt would not appear, so only a dialog leading to
        // app settings can help.
        if (ignoreAskTimes && isPermissionDontAskAgain(permission)) {
            // This shows a single dialog that leads to the settings menu
            PermissionDialog dlg = new PermissionDialog(mainProxy, permission, true, false);
            dlg.show();
        } else if (directly) {
            this.requestPermission(permission);
        } else {
            // From the second request on, the dialog's cancel label turns into "don't ask again".
            PermissionDialog dlg = new PermissionDialog(mainProxy, permission,
                    false, totalAskTime >= 1);
            dlg.setRequestPermissionsCallback(() -> requestPermission(permission));
            dlg.show();
        }
        return true;
    }

    @SuppressLint("ApplySharedPref")
    void markSystemPermissionRequested(Permission permission) {
        SharedPreferences.Editor editor = mainProxy.getSharedPreferences().edit();
        int timesAsked = getSystemDialogAsked(permission);

        // apply writes asynchronously; the in-memory preferences already hold the new count for
        // the next read.
        editor.putInt(permission.getNativePermission(), ++timesAsked).apply();
    }

    @SuppressLint("ApplySharedPref")
    void markPermissionRequested(Permission permission) {
        SharedPreferences.Editor editor = mainProxy.getSharedPreferences().edit();
        int timesAsked = getPermissionRequestedTimes(permission);

        // The "all" suffix keeps this counter apart from the system prompt counter stored under
        // the bare permission string.
        editor.putInt(permission.getNativePermission() + "all", ++timesAsked).apply();
        Integer count = sessionPermissionRequests.get(permission);
        if (count == null)
            sessionPermissionRequests.put(permission, 1);
        else
            sessionPermissionRequests.put(permission, ++count);
    }

    private boolean isPermissionDontAskAgain(Permission permission) {
        int times = getSystemDialogAsked(permission);
        // Before the first prompt the rationale flag is also false, so the counter check is what
        // separates "never asked" from "blocked by the user".
        return times > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(mainProxy,
                permission.getNativePermission());
    }

    private boolean checkPermission(Permission permission) {
        // Before API 23 permissions are granted at install time, so they count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ActivityCompat.checkSelfPermission(mainProxy, permission.getNativePermission()) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private int getPermissionRequestedTimesPerSession(Permission permission) {
        Integer timesAsked = sessionPermissionRequests.get(permission);
        if (timesAsked == null) return 0;

        return timesAsked;
    }

    private void requestPermission(Permission permission) {
        ActivityCompat.requestPermissions(mainProxy, new String[]{permission
                        .getNativePermission()},
                PERMISSION_REQUEST);
    }

    private int getSystemDialogAsked(Permission permission) {
        return mainProxy.getSharedPreferences().getInt(permission.getNativePermission(), 0);
    }

    private int getPermissionRequestedTimes(Permission permission) {
        return mainProxy.getSharedPreferences().getInt(permission.getNativePermission() + "all",
                0);
    }

    public void onPermissionDialogDismiss(Permission permission) {
        showSettingPermissionDialog(permission);
    }

    private void showSettingPermissionDialog(Permission permission) {
        if (!checkPermission(permission)) {
            int timesAsked = getPermissionRequestedTimes(permission);
            // Example: the second dismissed explanation leaves the counter at 2, which is over 1,
            // so the settings dialog opens.
            if (timesAsked > 1) {
                PermissionDialog dlg = new PermissionDialog(mainProxy, permission, true, false);
                dlg.show();
            }
        }

    }
}
