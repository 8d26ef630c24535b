package com.ixtenix.funnetworks.ui.dialog;

import android.view.View;

/**
 * The view of an {@link O7Dialog}: told when its dialog is cancelled or dismissed.
 */
public interface O7DialogInterface {
    /**
     * Called before the dialog's own cancel.
     */
    void cancel();

    /**
     * Called after the dialog is dismissed.
     */
    void dismiss();

    View getDialogView();
}
