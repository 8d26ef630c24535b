/*
 * Explanation dialog shown before the system permission prompt, or as a route to the app settings.
 * In settings mode the confirm button opens settings. In request mode it runs the callback that
 * the controller supplies. Every dismissal tells the controller to count a request. When a
 * request-mode dialog closes without its OK button being pressed, the controller may follow up
 * with the settings dialog.
 */
package com.ixtenix.talkingfriends.permission;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;

public class PermissionDialog extends Dialog {

    private Permission permission;
    /**
     * True only in request mode until OK is pressed; when still true at dismissal, the controller
     * is asked to show the settings dialog.
     */
    private boolean showSettingDialog;
    private RequestPermissionsCallback permissionsCallback;

    PermissionDialog(MainProxy mainProxy, Permission permission, boolean showSettings, boolean
            isSecondAsking) {
        super(mainProxy, android.R.style.Theme_Material_Light_Dialog);
        // The listeners below cast the owner activity back to MainProxy to reach the controller.
        setOwnerActivity(mainProxy);

        this.permission = permission;
        // A window feature must be requested before setContentView, which setup calls.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        showSettingDialog = !showSettings;

        setup(showSettings, isSecondAsking);

    }


    public void setup(boolean showSettings, boolean showDontAskAgain) {
        this.setContentView(R.layout.permission_dialog);

        ImageView imageView = (ImageView) findViewById(R.id.imageview_explanation_dialog_image);
        TextView explanationText = (TextView) findViewById(R.id
                .textview_explanation_dialog_explanation);

        // This view has the cancel button's id; its label changes, but a click only dismisses.
        TextView dontAskAgainTextView = (TextView) findViewById(R.id.o7_permission_cancel_button);
        if (showDontAskAgain) {
            dontAskAgainTextView.setText(R.string.dont_ask_again);
        } else {
            dontAskAgainTextView.setText(R.string.cancel);
        }

        int explanationMsg = -1;
        int explanationImage = -1;
        switch (this.permission) {
            case MICROPHONE:
                explanationMsg = R.string.permission_text_mic;
                explanationImage = R.drawable.permission_icon_mic;
                break;
            
            // Storage has text only in settings mode and never an image; in request mode no
            // message is chosen, so the dialog closes itself when shown.
            case WRITE_EXTERNAL_STORAGE:
                if (showSettings) {
                    explanationMsg = R.string.permission_text_share;
                    explanationImage = -1;
                }
                break;
            default:
                break;
        }

        // if none of the permission explanations got selected
        // close the dialog
        if (explanationMsg == -1) {
            // The dialog is not shown yet while it is set up, so it closes as soon as it shows;
            // setup keeps going, so views still get filled and listeners attached.
            setOnShowListener(dialog -> this.dismiss());
        }

        if (explanationImage == -1) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }

        if (explanationMsg != -1) {
            explanationText.setText(explanationMsg);
        }

        // cancel button
        findViewById(R.id.o7_permission_cancel_button).setOnClickListener(view -> {
            this.dismiss();
        });

        // ok button
        Button cancelButton = (Button) findViewById(R.id.o7_permission_confirmation_button);
        // In settings mode showSettingDialog is false, so dismissing after opening settings does
        // not trigger another settings dialog.
        if (showSettings) {

            cancelButton.setText(R.string.settings);
            cancelButton.setOnClickListener(view -> {
                ((MainProxy) getOwnerActivity()).openAppSettings();
                this.dismiss();
            });

        } else {

            cancelButton.setText(R.string.ok);
            cancelButton.setOnClickListener(view -> {
                // The callback must be set before OK is pressed; askForPermission sets it before
                // show. Clearing the flag before dismiss stops the dismiss listener from asking
                // for the settings dialog.
                permissionsCallback.requestPermissions();
                showSettingDialog = false;
                this.dismiss();
            });
        }

        // Runs on every dismissal, whether from cancel, OK, the back key or the self-closing case
        // above.
        setOnDismissListener(dialog -> {
            ((MainProxy) getOwnerActivity()).getPermissionController()
                    .markPermissionRequested(permission);
            if (showSettingDialog) {
                ((MainProxy) getOwnerActivity()).getPermissionController()
                        .onPermissionDialogDismiss(permission);
            }
        });
    }

    void setRequestPermissionsCallback(RequestPermissionsCallback permissionsCallback) {
        this.permissionsCallback = permissionsCallback;
    }
}
