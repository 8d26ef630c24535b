package com.bradedex.demand.agreement;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradedex.demand.agreement.event.ReportEventSdk;
import com.bradedex.demand.agreement.util.Logger;
import com.bradedex.demand.agreement.util.PrivacyAgreementBuild;
import com.bradedex.demand.agreement.util.PrivacyAgreementToolSupport;

/**
 * Entry of the privacy-agreement kit for the application: takes the build options and the
 * listener that starts everything held back until the user accepts.
 */
public class JkPrivacyAgreementSDK {

    private static final String TAG = "Agreement" + JkPrivacyAgreementSDK.class.getName();
    private static final String PREFS_NAME = "PrivacyAgreement";
    private static final String KEY_ACCEPTED = "agreementAccepted";

    private static Context mContext;
    private static JkPrivacyAgreement.ApplicationListener mApplicationListener;
    private static boolean acceptDelivered;

    /**
     * Must run before registerApplicationListener and before the launch activity shows the
     * agreement, because the permissions and texts are copied from the build here.
     */
    public static void registerInit(Context context, PrivacyAgreementBuild build) {
        // Only the application context is kept in the static field, so no activity is held beyond
        // its life.
        mContext = context.getApplicationContext();
        // A new registration lets the next acceptance reach the listener again.
        acceptDelivered = false;
        Logger.setDebug(build.isDebug());
        PrivacyAgreementToolSupport toolSupport = PrivacyAgreementToolSupport.init(mContext);
        toolSupport.setPermissions(build.getPermissions());
        if (build.getToastText() != null) {
            toolSupport.setToastText(build.getToastText());
        }
    }

    /**
     * When the agreement was accepted on an earlier launch, the listener is called at once.
     */
    public static void registerApplicationListener(JkPrivacyAgreement.ApplicationListener listener) {
        mApplicationListener = listener;
        // When registerInit has not run, mContext is null and isAccepted answers false, so the
        // listener waits for accept.
        if (isAccepted(mContext)) {
            deliverAccept();
        }
    }

    /**
     * A null context reads as not accepted.
     */
    public static boolean isAccepted(Context context) {
        if (context == null) {
            return false;
        }
        return getPreferences(context).getBoolean(KEY_ACCEPTED, false);
    }

    /**
     * Stores the user's acceptance, then lets the application start what waited for it.
     */
    static void accept(Context context) {
        // Keeps a context for ReportEventSdk in deliverAccept even when registerInit was skipped.
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
        // commit, so the answer is stored before the game starts.
        getPreferences(context).edit().putBoolean(KEY_ACCEPTED, true).commit();
        Logger.e(TAG, "agreement accepted");
        deliverAccept();
    }

    private static void deliverAccept() {
        // Once per process: the SDK, ads and the database are set up a single time.
        if (acceptDelivered || mApplicationListener == null) {
            return;
        }
        // Set before the listener runs, so an accept reached from inside agreementAccept does not
        // start everything twice.
        acceptDelivered = true;
        mApplicationListener.agreementAccept();
        // The application has started the user-centre SDK; the queued funnel events go out once
        // it reports loaded.
        ReportEventSdk.setLoaderListener(mContext);
    }

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the stored answer readable by this app only.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
