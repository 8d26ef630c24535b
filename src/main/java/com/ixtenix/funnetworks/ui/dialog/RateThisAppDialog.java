/*
 * Builds the rating dialog entirely in its constructor: the message, button labels and button
 * handlers are set on the alert view, then init() runs. The protected constructor lets subclasses
 * change only the rate button's label. Both buttons dismiss the dialog first, and only rate goes
 * on to open a page.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.ActionUtils;

/**
 * Asks the player to rate the app: "rate" opens the app's store page (the backend's rating page when no
 * store app is there), "later" closes the dialog.
 */
public class RateThisAppDialog extends O7AlertDialog {
    protected final Activity activity;

    public RateThisAppDialog(Activity activity, String text) {
        this(activity, text, R.string.o7_rate_button);
    }

    protected RateThisAppDialog(Activity activity, String text, int rateButtonText) {
        super(activity);
        this.activity = activity;
        setOwnerActivity(activity);
        O7AlertDialogView view = getAlertDialogView();
        view.setMessage(text);
        view.setButtonPositiveText(activity.getString(rateButtonText));
        view.setButtonNegativeText(activity.getString(R.string.o7_rate_later_button));
        view.setOnPositiveButtonListener(new O7AlertDialogView.OnPositiveButtonListener() {
            @Override
            public void onPositiveButton(Dialog dialog) {
                dialog.dismiss();
                openRatePage();
            }
        });
        view.setOnNegativeButtonListener(new O7AlertDialogView.OnNegativeButtonListener() {
            @Override
            public void onNegativeButton(Dialog dialog) {
                dialog.dismiss();
            }
        });
        init();
    }

    private void openRatePage() {
        // A market: link opens in an installed store app. openByUri returns false when no app
        // takes it, and only then is the web rating page built from the backend's base URL opened,
        // with its result ignored.
        if (!ActionUtils.openByUri(activity, Uri.parse("market://details?id=" + activity.getPackageName()))) {
            ActionUtils.openByUri(activity, Uri.parse(FunNetworks.getRateUrl(FunNetworks.getBaseUrl(activity), 5,
                    activity)));
        }
    }
}
