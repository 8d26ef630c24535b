/*
 * Builds a dialog that cannot be cancelled, styled full-screen, showing a permission tip text and
 * one confirm button, with all views found by resource name at runtime. Callers set an
 * OnPermissionListener and optionally the tip text, then call show. The button passes the dialog
 * to the listener, which then decides when to dismiss it; with no listener, the button dismisses
 * it directly. When constructed with a null activity no dialog exists, so show and dismiss do
 * nothing and isShow returns false.
 */
package com.bradedex.demand.agreement.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bradedex.privacy.agreement.R;

/**
 * 权限提示对话框
 */
public class PermissionTipDialog {
    /**
     * Stays null when the constructor received a null activity; the null checks in the other
     * methods rely on this.
     */
    private Dialog mDialog;
    private OnPermissionListener onPermissionListener;
    private TextView permission_tip;

    public PermissionTipDialog(Activity activity) {
        if (activity == null) return;
        mDialog = new Dialog(activity, R.style.permission_tip_dialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // From KitKat on, immersive-sticky flags hide both the status and navigation bars; older
        // versions only hide the status bar through FLAG_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The layout and both view ids are resolved by name in the host app's package, so they
        // must exist there under exactly these names.
        View rootView = LayoutInflater.from(activity).inflate(AgreementUtils.getId(activity, "permission_tip_view", "layout"), null);
        Button permission_sure_btn = (Button) rootView.findViewById(AgreementUtils.getId(activity, "permission_tip_sure_btn", "id"));
        permission_tip = (TextView) rootView.findViewById(AgreementUtils.getId(activity, "permission_tip_content_tv", "id"));
        mDialog.setContentView(rootView);
        Window dialogWindow = mDialog.getWindow();
        // A ColorDrawable of 0 is fully transparent, so only the inflated layout's own background
        // is visible.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        mDialog.setCanceledOnTouchOutside(false);
        // Neither back presses nor outside touches close it; only the button path or dismiss does.
        mDialog.setCancelable(false);
        permission_sure_btn.setOnClickListener(v -> {
            // The listener receives the dialog and is responsible for dismissing it.
            if (mDialog != null && onPermissionListener != null) {
                Logger.e("PermissionTipDialog", "点击好的->");
                onPermissionListener.onSure(mDialog);
            } else {
                dismiss();
            }

        });

    }

    /**
     * Sizes the window to its content and centres it; show calls this right after Dialog.show on
     * every display.
     */
    private void setDialogWH(Dialog dialog) {
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.gravity = Gravity.CENTER;
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setAttributes(attributes);
    }

    public void setOnPermissionListener(OnPermissionListener onPermissionListener) {
        this.onPermissionListener = onPermissionListener;
    }

    public interface OnPermissionListener {
        void onSure(Dialog permissionTipDialog);
    }

    public boolean isShow() {
        if (mDialog != null && mDialog.isShowing()) {
            return true;
        } else {
            return false;
        }
    }

    public void show() {
        // Skips showing when already visible, so repeated calls do not re-show or re-apply the
        // size.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
            setDialogWH(mDialog);
        }
    }

    public void dismiss() {
        if (mDialog != null) mDialog.dismiss();
    }

    public void setTipsContent(String content) {
        // Null or empty content keeps whatever text the layout already has.
        if (TextUtils.isEmpty(content)) return;
        permission_tip.setText(content);
    }

    public Dialog getDialog() {
        return mDialog;
    }
}
