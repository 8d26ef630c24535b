/*
 * Thin wrappers that build the "no internet connection" OK dialog through CommonOkDialogFactory,
 * either untitled with the standard message or titled with a caller-supplied message.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Dialog;

import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;

public class NoInternetConnectionDialogManager {
	
	public static Dialog create(MainProxy main, OkDialogCallback callback) {
		// A title id of -1 makes the factory use no title.
		return CommonOkDialogFactory.create(main, -1, R.string.no_internet_connection, callback);
	}
	
	/**
	 * Here the standard text becomes the title and the message id comes from the caller.
	 */
	public static Dialog create(MainProxy main,  OkDialogCallback callback, int message) {
		return CommonOkDialogFactory.create(main, R.string.no_internet_connection, message, callback);
	}
	
}
