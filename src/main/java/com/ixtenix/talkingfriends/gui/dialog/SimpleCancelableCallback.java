/*
 * Dialog callback that reports cancellation to main together with the dialog id it was built with;
 * the OK and yes/no subclasses reuse these two fields.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.ui.CancelableDialogCallback;
import com.ixtenix.talkingfriends.MainProxy;

public class SimpleCancelableCallback implements CancelableDialogCallback {
	
	public MainProxy main;
	public int dialog;
	
	public SimpleCancelableCallback(MainProxy main, int dialog) {
		// Failing here on a null main keeps the later callbacks from failing far from where they
		// were created.
		Preconditions.checkNotNull(main, "main must not be null");
		
		this.main = main;
		this.dialog = dialog;
	}
	
	@Override
	public void onCancel() {
		main.onDialogCanceled(dialog);
	}

}
