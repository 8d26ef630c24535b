package com.ixtenix.talkingfriends.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.billing.impl.BillingPreferences;

/**
 * Sets up the billing settings of a store's purchase manager.
 */
public class BillingConfigurator {

    private static final String TAG = BillingConfigurator.class.getName();

    /**
     * Returns the billing settings screen of the store's purchase manager. The screen must be
     * declared in the manifest, because it is opened as that activity; the returned object is not
     * started.
     */
    public static <T extends BillingPreferences> T setUpBillingPreferences(Activity activity, Class<T> preferencesClass) {
        try {
            // Checked first, so a missing manifest entry fails with a clear message before any
            // instance is made.
            activity.getPackageManager().getActivityInfo(new ComponentName(activity, preferencesClass), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Billing preferences " + preferencesClass.getName()
                    + " are not declared in the manifest", e);
        }
        T preferences;
        try {
            // Needs a public no-argument constructor; any exception, including one thrown by the
            // constructor, becomes IllegalStateException.
            preferences = preferencesClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + preferencesClass.getName(), e);
        }
        Logger.debug(TAG, "Billing preferences set up: %s", preferencesClass.getName());
        return preferences;
    }
}
