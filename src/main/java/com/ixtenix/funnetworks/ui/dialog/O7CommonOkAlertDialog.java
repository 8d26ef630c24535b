package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixtenix.talkingfriends.gui.dialog.OkDialogCallback;

/**
 * Message with an OK button: OK dismisses the dialog and tells the callback, back tells it of the cancel.
 */
public class O7CommonOkAlertDialog extends O7AlertDialog {
    /**
     * Null is allowed; each callback call checks for it.
     */
    private final OkDialogCallback callback;

    /**
     * @param cancelOnTouchOutside whether a touch outside the dialog cancels it
     */
    public O7CommonOkAlertDialog(Context context, OkDialogCallback callback, boolean cancelOnTouchOutside) {
        super(context);
        this.callback = callback;
        setCanceledOnTouchOutside(cancelOnTouchOutside);
    }

    @Override
    public void init() {
        O7AlertDialogView view = getAlertDialogView();
        // Dismissing does not fire the cancel listener, so an OK press reports only onOk, never
        // onCancel as well.
        view.setOnNeutralButtonListener(new O7AlertDialogView.OnNeutralButtonListener() {
            @Override
            public void onNeutralButton(Dialog dialog) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onOk();
                }
            }
        });
        // Runs on back, and on a touch outside when cancelOnTouchOutside is set.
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
