/*
 * Yes and No both call onDialogAnswered with the same id, so main cannot tell them apart from this
 * callback; cancel is inherited.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.talkingfriends.MainProxy;

public class SimpleYesNoDialogCallback extends SimpleCancelableCallback implements YesNoDialogCallback {
	
	public SimpleYesNoDialogCallback(MainProxy main, int dialog) {
		super(main, dialog);
	}

	@Override
	public void onYes() {
		main.onDialogAnswered(dialog);
	}

	@Override
	public void onNo() {
		main.onDialogAnswered(dialog);
	}
		
}
