package com.ixtenix.funnetworks.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog that keeps the activity's immersive (full-screen) mode: the window is shown unfocusable, takes
 * the activity's system UI flags, and only then becomes focusable, so the system bars do not come back.
 */
public class ImmersiveDialog extends Dialog {

    public ImmersiveDialog(Context context) {
        super(context);
    }

    private Activity findActivity() {
        if (getOwnerActivity() != null) {
            return getOwnerActivity();
        }
        Context context = getContext();
        // The dialog's context may be a wrapper around the activity, such as a theme wrapper, so
        // the chain is walked down. It ends with null when no activity is found.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public void show() {
        Window window = getWindow();
        Activity activity = findActivity();
        // With no window, or no activity to copy from, it shows as a plain dialog.
        if (window == null || activity == null || activity.getWindow() == null) {
            super.show();
            return;
        }
        // Kept unfocusable while it appears, so showing it does not take focus and bring the
        // system bars back.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        // Focus is restored only after the activity's flags are copied, so the dialog can take
        // input again.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
