/*
 * Builds single-button "OK" alert dialogs from either resource ids or plain strings. Every
 * overload fills in defaults and forwards until it reaches the seven-argument version, which
 * configures the view and returns an initialized dialog without showing it.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Dialog;
import android.content.Context;

import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;
import com.ixtenix.funnetworks.ui.dialog.O7CommonOkAlertDialog;

public class CommonOkDialogFactory {
	
	public static Dialog create(Context context, int title, int message, OkDialogCallback callback) {
		// A title id of zero or below, such as the -1 passed for the plain no-internet dialog,
		// yields a null title, while the message id is always resolved and so must be valid.
		return create(context, title > 0 ? context.getString(title) : null, context.getString(message), callback);
	}

	public static Dialog create(Context context, int title, int message, int icon, OkDialogCallback callback) {
		return create(context, title > 0 ? context.getString(title) : null, context.getString(message), null, icon, callback);
	}
	
	public static Dialog create(Context context, String title, String message, OkDialogCallback callback) {
		// No neutral-button text and icon 0 are the defaults for the string-only overload.
		return create(context, title, message, null, 0, callback);
	}
	
	public static Dialog create(Context context, String title, String message, String neutralText, int icon, OkDialogCallback callback) {
		// The icon flag defaults to true here.
		return create(context, title, message, neutralText, icon, callback, true);
	}
	
	public static Dialog create(Context context, String title, String message, String neutralText, int icon, OkDialogCallback callback, boolean iconFlag) {
		O7CommonOkAlertDialog dialog = new O7CommonOkAlertDialog(context, callback, false);
		
		O7AlertDialogView view = dialog.getAlertDialogView();
		
		view.setTitle(title);
		view.setMessage(message);
		view.setButtonNeutralText(neutralText);
		// Every setting is applied to the view before init(), and the caller is responsible for
		// showing the returned dialog.
		view.setIcon(icon, iconFlag);
		
		dialog.init();
		
		return dialog;
	}
}
