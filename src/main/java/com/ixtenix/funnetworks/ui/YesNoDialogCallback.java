package com.ixtenix.funnetworks.ui;

/**
 * Answer of a yes/no dialog.
 */
public interface YesNoDialogCallback {
    void onYes();

    void onNo();

    /**
     * Neither yes nor no: the dialog was closed without an answer.
     */
    void onCancel();
}
