package com.ixtenix.funnetworks.ui;

/**
 * Callback of a dialog that can be cancelled (back or touch outside).
 */
public interface CancelableDialogCallback {
    /**
     * Called when the dialog is cancelled rather than answered.
     */
    void onCancel();
}
