package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.funnetworks.ui.CancelableDialogCallback;

/**
 * Answers of a dialog with a single OK button; a cancel (back or touch outside) comes through
 * onCancel.
 */
public interface OkDialogCallback extends CancelableDialogCallback {

	/**
	 * Called for the OK button; back and outside touches reach onCancel instead.
	 */
	void onOk();

}
