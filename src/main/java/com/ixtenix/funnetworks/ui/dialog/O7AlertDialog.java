package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;

/**
 * Alert dialog with an {@link O7AlertDialogView}: fill the view in, then call {@link #init()}.
 */
public class O7AlertDialog extends O7Dialog {

    public O7AlertDialog(Context context) {
        super(new O7AlertDialogView(context));
    }

    public O7AlertDialogView getAlertDialogView() {
        return (O7AlertDialogView) getDialogInterface().getDialogView();
    }

    /** Builds the dialog from what its view holds. */
    public void init() {
        // Must come after the view is filled in: only listeners set by then make their buttons
        // show.
        getAlertDialogView().init(this);
    }
}
