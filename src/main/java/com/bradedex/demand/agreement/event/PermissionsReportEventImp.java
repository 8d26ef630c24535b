/*
 * Reports how a runtime permission request goes. Each public method sets step_id and permission on
 * the shared jsonEvent inherited from ReportEvent, then passes it to the inherited report(Id,
 * Key). The event goes out under id 193 and key Permissions.
 */
package com.bradedex.demand.agreement.event;

import android.content.Context;

import com.bradedex.demand.agreement.util.Logger;

import org.json.JSONException;

/**
 * Permission funnel events, sent under event id 193 and stored under key Permissions.
 */
public class PermissionsReportEventImp extends ReportEvent {

    public static final String Id = "193";
    public static final String Key = "Permissions";

    /**
     * The protected constructor lets a subclass store events under another key; the public one
     * uses Key.
     */
    protected PermissionsReportEventImp(Context context, String key) {
        super(context, key);
    }

    public PermissionsReportEventImp(Context context) {
        this(context, Key);
    }

    public void applyForPermissions(String permission) {
        report(permission, "0", "applyForPermissions");
    }

    public void agreePermissions(String permission) {
        report(permission, "1", "agreePermissions");
    }

    public void refusedToPermissions(String permission) {
        report(permission, "2", "refusedToPermissions");
    }

    private void report(String permission, String step, String what) {
        // Locking jsonEvent keeps both puts and the send together, so concurrent calls cannot pair
        // one permission's step with another permission's name.
        synchronized (jsonEvent) {
            try {
                // step_id 0 is asked, 1 is granted and 2 is denied.
                jsonEvent.put("step_id", step);
                jsonEvent.put("permission", permission);
                Logger.e(TAG, what + " " + permission);
                report(Id, Key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
