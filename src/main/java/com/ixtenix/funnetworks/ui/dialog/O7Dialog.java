/*
 * Wraps an O7DialogInterface view in a titleless, transparent dialog and keeps that view in step
 * with the dialog: cancel and dismiss are passed on to it. Dismiss notifications go through one
 * listener installed on the base class at construction. That listener fans out to a list, which
 * addOnDismissListener appends to and setOnDismissListener replaces.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-screen-friendly dialog around a view of its own ({@link O7DialogInterface}): no title, see-through
 * window, the view told of cancel and dismiss, and any number of dismiss listeners.
 */
public class O7Dialog extends ImmersiveDialog {
    private final O7DialogInterface dialogInterface;

    private final List<DialogInterface.OnDismissListener> dismissListeners =
            new ArrayList<DialogInterface.OnDismissListener>();

    public O7Dialog(O7DialogInterface dialogInterface) {
        super(dialogInterface.getDialogView().getContext());
        this.dialogInterface = dialogInterface;
        // This must come before setContentView, because the platform refuses window features once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(dialogInterface.getDialogView());
        if (getWindow() != null) {
            // Lets only the view's own drawing show instead of the default dialog frame.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Iterates a copy, so a listener that adds or replaces listeners during dispatch
                // cannot break the loop.
                for (DialogInterface.OnDismissListener listener : new ArrayList<DialogInterface.OnDismissListener>(
                        dismissListeners)) {
                    listener.onDismiss(dialog);
                }
            }
        });
    }

    public O7DialogInterface getDialogInterface() {
        return dialogInterface;
    }

    public void addOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListeners.add(listener);
    }

    /** Replaces all dismiss listeners with this one. */
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListeners.clear();
        if (listener != null) {
            dismissListeners.add(listener);
        }
    }

    @Override
    public void cancel() {
        dialogInterface.cancel();
        // The base cancel also dismisses, which runs the overridden dismiss, so the view is told
        // cancel and then dismiss.
        super.cancel();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        dialogInterface.dismiss();
    }
}
