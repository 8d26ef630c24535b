package com.bradedex.demand.agreement;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bradedex.demand.agreement.util.AgreementUtils;
import com.bradedex.demand.agreement.util.Logger;

/**
 * Shows the privacy agreement over the launch activity. Accept stores the answer, starts what
 * the application held back and closes the screen; decline leaves the game closed and ends the
 * launch activity.
 */
public class PrivacyAgreement {

    private static final String TAG = "Agreement" + PrivacyAgreement.class.getName();
    /**
     * Static: one agreement instance for the whole process, replaced when the launch activity
     * changes.
     */
    private static PrivacyAgreement mPrivacyAgreement;

    private final Activity mActivity;
    private View agreementView;
    private boolean showing;

    private PrivacyAgreement(Activity activity) {
        mActivity = activity;
    }

    /**
     * One instance per launch activity: a later call with the same activity returns the same
     * instance, so onResume sees what show did.
     */
    public static PrivacyAgreement init(Activity activity) {
        // A new launch activity gets a fresh instance, so the view is never attached to a finished
        // activity.
        if (mPrivacyAgreement == null || mPrivacyAgreement.mActivity != activity) {
            mPrivacyAgreement = new PrivacyAgreement(activity);
        }
        return mPrivacyAgreement;
    }

    public void show(final JkPrivacyAgreement.JkPrivacyAgreementListener listener) {
        // Already accepted: no screen is shown and the game opens at once.
        if (JkPrivacyAgreementSDK.isAccepted(mActivity)) {
            Logger.e(TAG, "agreement already accepted");
            listener.close();
            return;
        }
        // Built from the application context, so the shared view does not hold an activity that
        // has gone; link taps start from this activity.
        final PrivacyAgreementView view = PrivacyAgreementView.init(mActivity.getApplicationContext());
        view.setViewActivity(mActivity);
        agreementView = view.privacyAgreementView();
        view.userAcceptClick(new PrivacyAgreementView.Listener() {
            @Override
            public void accept() {
                Logger.e(TAG, "accept");
                // showing is cleared first, so an onResume during the close does not put the view
                // back.
                showing = false;
                detach();
                // The shared view lets go of the activity before it outlives it.
                view.setViewActivity(null);
                // The answer is stored and the application's held-back setup runs before the
                // launch activity is told to open the game.
                JkPrivacyAgreementSDK.accept(mActivity);
                listener.close();
            }

            @Override
            public void refusedTo() {
                Logger.e(TAG, "refusedTo");
                showing = false;
                detach();
                view.setViewActivity(null);
                // Declining stores nothing, so the agreement is asked again on the next launch.
                mActivity.finish();
            }
        });
        showing = true;
        attach();
    }

    /**
     * Puts the agreement back over the activity if it was taken off while the user was away (for
     * example on a page opened from a link).
     */
    public void onResume() {
        if (showing && !JkPrivacyAgreementSDK.isAccepted(mActivity)) {
            attach();
        }
    }

    private void attach() {
        if (agreementView == null) {
            return;
        }
        ViewGroup root = AgreementUtils.getRootView(mActivity);
        // Already on this root; adding it again would throw, since a view has one parent only.
        if (agreementView.getParent() == root) {
            return;
        }
        // Taken off any other parent first, for the same reason.
        detach();
        root.addView(agreementView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void detach() {
        if (agreementView != null && agreementView.getParent() instanceof ViewGroup) {
            ((ViewGroup) agreementView.getParent()).removeView(agreementView);
        }
    }
}
