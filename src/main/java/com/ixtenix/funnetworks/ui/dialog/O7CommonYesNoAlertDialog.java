/*
 * Builds a yes/no question on top of the alert dialog base class. It hooks the view's positive and
 * negative buttons and the dialog's cancel to the three calls of a YesNoDialogCallback, each
 * skipped when the callback is null. All three listeners are attached in init before the base init
 * runs.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;

/**
 * Yes/no question: yes and no dismiss the dialog and tell the callback, back tells it of the cancel.
 */
public class O7CommonYesNoAlertDialog extends O7AlertDialog {
    private final YesNoDialogCallback callback;

    public O7CommonYesNoAlertDialog(Context context, YesNoDialogCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void init() {
        O7AlertDialogView view = getAlertDialogView();
        view.setOnPositiveButtonListener(new O7AlertDialogView.OnPositiveButtonListener() {
            @Override
            public void onPositiveButton(Dialog dialog) {
                // Dismissing does not fire the cancel listener, so a yes press reports only onYes,
                // never onCancel as well.
                dialog.dismiss();
                if (callback != null) {
                    callback.onYes();
                }
            }
        });
        view.setOnNegativeButtonListener(new O7AlertDialogView.OnNegativeButtonListener() {
            @Override
            public void onNegativeButton(Dialog dialog) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onNo();
                }
            }
        });
        // Fires when the dialog is cancelled, for example by back, and not when a button dismisses
        // it.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        super.init();
    }
}
