package com.ixtenix.funnetworks.ui.dialog;

import android.app.Activity;

import com.ixtenix.funnetworks.R;

/**
 * The rate question asked at a later app start, with a "rate now" button.
 */
public class RateThisAppNowDialog extends RateThisAppDialog {
    public RateThisAppNowDialog(Activity activity, String text) {
        // Same dialog as its parent; only the rate button text differs.
        super(activity, text, R.string.o7_rate_now_button);
    }
}
