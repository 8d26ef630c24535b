/*
 * Builds yes/no confirmation dialogs in two styles: a platform AlertDialog assembled with
 * AlertDialog.Builder, or the library's O7CommonYesNoAlertDialog. Both paths accept either
 * resource ids or strings; integer titles of zero or below become a null title. The builder path
 * forwards yes, no and cancel to the callback, tolerates a null callback, and returns the dialog
 * unshown.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;
import com.ixtenix.funnetworks.ui.dialog.O7CommonYesNoAlertDialog;
import com.ixtenix.talkingfriends.R;

public class CommonYesNoDialogFactory {
	
	/**
	 * Resource-id form of the platform-style dialog; it resolves the ids and delegates to the
	 * string overload below.
	 */
	@Deprecated
	public static Dialog create(Context context, int title, int message, final YesNoDialogCallback callback) {
		return create(context, title > 0 ? context.getString(title) : null, context.getString(message), callback);
	}
	
	public static Dialog create(Context context, String title, String message, final YesNoDialogCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// A null title leaves the builder without a title row instead of showing an empty one.
		if (title != null) {
			builder.setTitle(title);
		}
		
		builder.setMessage(message);
		
		// Each listener checks the callback for null, so callers may pass null for a dialog that
		// needs no answer handling.
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				if (callback != null) {
					callback.onYes();
				}
			}
		});
		
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				if (callback != null) {
					callback.onNo();
				}
			}
		});
		
		// Cancelling, for example with the back key, goes to onCancel rather than onNo, so callers
		// can tell dismissal apart from an explicit refusal.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
				if (callback != null) {
					callback.onCancel();
				}
			}
		});
		
		return builder.create();
	}

	public static Dialog createO7Dialog(Context context, int title, int message, final YesNoDialogCallback callback) {
		return createO7Dialog(context, title > 0 ? context.getString(title) : null, context.getString(message), callback);
	}
	
	public static Dialog createO7Dialog(Context context, String title, String message, final YesNoDialogCallback callback) {
		// Here the callback goes straight to the O7 dialog's constructor, so no null checks in
		// this class apply to it.
		O7CommonYesNoAlertDialog dialog = new O7CommonYesNoAlertDialog(context, callback);
		
		O7AlertDialogView view = dialog.getAlertDialogView();

		view.setTitle(title);
		view.setMessage(message);
		
		dialog.init();
		
		return dialog;
	}
}
