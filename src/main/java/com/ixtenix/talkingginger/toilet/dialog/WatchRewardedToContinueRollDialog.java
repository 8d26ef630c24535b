/*
 * Dialog asking the player to watch a rewarded video to keep spinning, built on an inflated
 * WatchRewardedToContinueDialogView. show reruns init whenever the view is not initialised, which
 * is true on the first show and after each dismiss resets the view. The play button calls the
 * callback's onOk and then dismisses. The close button cancels, and the cancel listener turns that
 * into onCancel.
 */
package com.ixtenix.talkingginger.toilet.dialog;

import android.content.Context;
import android.view.View;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.funnetworks.ui.dialog.O7Dialog;
import com.ixtenix.funnetworks.ui.dialog.O7DialogInterface;
import com.ixtenix.talkingfriends.gui.dialog.OkDialogCallback;

public class WatchRewardedToContinueRollDialog extends O7Dialog {

    
    private WatchRewardedToContinueDialogView alertDialogView;
    private OkDialogCallback callback;


    /**
     * Use when you need to customize whole dialog UI
     * 
     * @param context
     * @param callback
     */
    public WatchRewardedToContinueRollDialog(Context context, OkDialogCallback callback) {
        // The layout's root must implement O7DialogInterface and be a
        // WatchRewardedToContinueDialogView for the cast below to succeed.
        super((O7DialogInterface) View.inflate(context, R.layout.watch_rewarded_dialog, null));

        this.callback = callback;
        this.alertDialogView = (WatchRewardedToContinueDialogView) getDialogInterface().getDialogView();
    }

    @Override
    public void show() {
        if(alertDialogView == null || !alertDialogView.isInitialised()) { 
            init();
        }
        super.show();
    }

    public void init() {
       
        // Cancel rather than dismiss, so the cancel listener set below reports onCancel.
        alertDialogView.setOnCloseButtonListener(dialog -> dialog.cancel());
        alertDialogView.setOnPositiveButtonListener(dialog -> {
            // With a null callback, the play button neither reports nor dismisses.
            if (callback != null) {
                callback.onOk();
                dismiss();
            }
                        
        });

        alertDialogView.setDialogMessage(getContext().getResources().getString(R.string.dialog_rewarded_continue_spinning));
        
        setOnCancelListener(di -> {
            if (callback != null) {
                callback.onCancel();                
            }
        });
        
        // Called last so the view already holds both listeners when it decides which buttons get
        // handlers.
        alertDialogView.init(this);
    }
}
