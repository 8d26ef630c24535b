/*
 * Shows and hides one shared, untitled dialog that holds a large spinner. Either method may be
 * called from any thread because it posts its work to the given activity's UI thread. Both methods
 * use the single static progress field, so showing again dismisses any dialog still open and
 * replaces it.
 */
package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.AnyThread;
import android.view.Window;
import android.widget.ProgressBar;

import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;

public class UiUtils {

    private static final String TAG = UiUtils.class.getSimpleName();

    /**
     * Never cleared, so after hiding it still refers to the last dialog shown.
     */
    private static Dialog progress;

    @AnyThread
    public static void showProgressBar(Activity activity) {
        // Dialogs must be touched on the UI thread, so the dismiss and the new dialog are both
        // done inside this posted task.
        activity.runOnUiThread(() -> {
            if (progress != null) {
                try {
                    progress.dismiss();
                } catch (Exception e) {
                    Logger.warning(TAG, "Unable to hide progress", e);
                }
            }

            progress = new ImmersiveDialog(activity);
            // Colour 0 is fully transparent, so only the spinner is visible.
            progress.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);

            // Window features must be requested before setContentView, so this order is required.
            progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progress.setContentView(progressBar);

            progress.setOwnerActivity(activity);

            // A failed show is only logged; the field still refers to the new dialog.
            try {
                progress.show();
            } catch (Exception e) {
                Logger.warning(TAG, "Unable to show progress", e);
            }
        });
    }

    @AnyThread
    public static void hideProgressBar(Activity activity) {
        activity.runOnUiThread(() -> {
            if (progress == null) {
                return;
            }

            try {
                progress.dismiss();
            } catch (Exception e) {
                Logger.warning(TAG, "Unable to hide progress", e);
            }
        });
    }

}
