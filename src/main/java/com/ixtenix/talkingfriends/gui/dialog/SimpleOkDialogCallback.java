/*
 * Adds an OK handler that reports the stored dialog id to main as answered; cancel behaves as in
 * the superclass.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.talkingfriends.MainProxy;

public class SimpleOkDialogCallback extends SimpleCancelableCallback implements OkDialogCallback {
	
	public SimpleOkDialogCallback(MainProxy main, int dialog) {
		super(main, dialog);
	}

	@Override
	public void onOk() {
		main.onDialogAnswered(dialog);
	}
	
}
