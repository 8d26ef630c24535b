/*
 * Dialog content view with a message, a close image and a play-video button, whose presses are
 * forwarded to listeners supplied by the owning dialog. Views are looked up in onFinishInflate, so
 * the class must be inflated from a layout that contains those ids. The expected order is to set
 * the listeners and then call init with the Dialog; init attaches a handler only for a listener
 * that is non-null at that moment. dismiss and destroyView clear the listeners, the dialog and the
 * initialised flag, so the owner can run init again before the next show.
 */
package com.ixtenix.talkingginger.toilet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.dialog.O7DialogInterface;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;

public class WatchRewardedToContinueDialogView extends RelativeLayout implements O7DialogInterface {


    
    /**
     * Called with the Dialog given to init when the close image is clicked.
     */
    public interface OnCloseButtonListener {
        public void onCloseButton(Dialog dialog);
    }

    /**
     * Called with the Dialog given to init when the play-video button is released.
     */
    public interface OnPositiveButtonListener {
        public void onPositiveButton(Dialog dialog);
    }
    
    protected LinearLayout mainLayout;
    protected TextView o7DialogMessage;
    protected ImageView o7DialogButtonClose;
    protected LinearLayout o7DialogButtonPlayVideo;
    
    private OnPositiveButtonListener onPositiveButtonListener;
    private OnCloseButtonListener onCloseButtonListener;
    
    private Dialog dialog;
    

    
    /**
     * Set by init and cleared by destroyView; the owning dialog checks it to decide whether to
     * rerun init before showing.
     */
    private boolean initialised = false;
    

    public WatchRewardedToContinueDialogView(Context context) {
        super(context);
    }

    public WatchRewardedToContinueDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatchRewardedToContinueDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The main layout and play button ids come from the app's resources, while the message and
        // close ids come from the ads library's resources.
        mainLayout = (LinearLayout) findViewById(R.id.o7RewardedDialogMainLayout);
        
        o7DialogMessage = (TextView) findViewById(com.ixtenix.ads.R.id.o7DialogMessage);
        o7DialogButtonClose = (ImageView) findViewById(com.ixtenix.ads.R.id.o7DialogButtonClose);
        o7DialogButtonPlayVideo = (LinearLayout) findViewById(R.id.o7DialogButtonPlayVideo);
    }


    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without its own background, the view is capped at the main layout background's intrinsic
        // width, so a 600-pixel-wide drawable limits the view to at most 600 pixels while the
        // height spec passes through unchanged.
        if (getBackground() != null) {
            // Draw as normal
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Draw in natural image size
            final int width = mainLayout.getBackground().getIntrinsicWidth();
            // AT_MOST lets the view be narrower than the image but never wider.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
        }
    }

    /**
     * Left empty, so a cancel keeps the listeners and the initialised flag, unlike dismiss.
     */
    @Override
    public void cancel() {
    }

    /**
     * Resetting the view here makes the owning dialog run init again on its next show.
     */
    @Override
    public void dismiss() {
        destroyView();
    }

    @Override
    public View getDialogView() {
        return this;
    }

    public void init(final Dialog dialog) {
        this.dialog = dialog;

        // Whether a handler is attached is decided now, but the handler reads the field only when
        // the button is released, so a later setter call changes which listener runs.
        if (onPositiveButtonListener != null) {
            o7DialogButtonPlayVideo.setOnTouchListener(new ButtonOnActionTouchListener() {

                @Override
                public void onRelease(View button, MotionEvent motion) {
                    super.onRelease(button, motion);

                    onPositiveButtonListener.onPositiveButton(dialog);
                }
            });
        }

        if (onCloseButtonListener != null) {
            // Close uses a plain click listener, while play-video uses the release-based touch
            // listener.
            o7DialogButtonClose.setOnClickListener(view -> {
               	onCloseButtonListener.onCloseButton(dialog);
            });
        }

        // Alter layout if an ad
        if (GridManager.shouldShowAdLabel(getContext())) {
            o7DialogButtonPlayVideo.setBackgroundResource(com.ixtenix.ads.R.drawable.gray_btn_ad);
        }

        initialised = true;
    }

    public boolean isInitialised() {
        return initialised;
    }

    public void destroyView() {
        // Clears the references init relies on; the handlers set earlier stay attached to the
        // buttons.
        onPositiveButtonListener = null;
        onCloseButtonListener = null;

        dialog = null;

        initialised = false;
    }

    public OnPositiveButtonListener getOnPositiveButtonListener() {
        return onPositiveButtonListener;
    }

    public void setOnPositiveButtonListener(OnPositiveButtonListener onPositiveButtonListener) {
        this.onPositiveButtonListener = onPositiveButtonListener;
    }

    public OnCloseButtonListener getOnCloseButtonListener() {
        return onCloseButtonListener;
    }

    public void setOnCloseButtonListener(OnCloseButtonListener onCloseButtonListener) {
        this.onCloseButtonListener = onCloseButtonListener;
    }

    /**
     * Works only after onFinishInflate has run, since the message view is found there.
     */
    public void setDialogMessage(String message) {
        o7DialogMessage.setText(message);
    }
}
