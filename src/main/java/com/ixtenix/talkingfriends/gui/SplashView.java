/*
 * Image view that shows a splash image, swallows touches, records when it was shown and holds back
 * a follow-up action until a minimum display time has passed. show loads the image from assets or
 * a resource id and stamps the start time. runAfterMinWaitTime posts a wrapped action that checks
 * visibility again when it fires. hideNow hides the view, cancels the pending action and resets
 * state, so the next show and first draw start fresh. Visibility comes from isShown, so a hidden
 * ancestor also counts as not visible.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.Util;

import java.io.IOException;
import java.io.InputStream;

public class SplashView extends AppCompatImageView {

    private static final String TAG = SplashView.class.getName();

    public interface OnSplashDrawCallback {
        void execute();
    }

    public interface OnHideListener {
        void hideSplashView();
    }

    private long minWaitTimeMs = 2500;
    /**
     * Holds -1 while not shown; show sets it and hideNow resets it.
     */
    private long showTimeMs = -1;
    private String splashImagePath;
    private Runnable afterRunner;
    /**
     * Whether the first-draw callback has already fired since the last reset.
     */
    private boolean init;
    private OnSplashDrawCallback callback;
    private OnHideListener onHideListener;

    public SplashView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashView(Context context) {
        super(context);
    }


    private void loadSplashImageFromAssets() {
        try {
            // The stream is closed in finally even when decoding throws; an IOException is only
            // logged, and show still makes the view visible with whatever image it already held.
            InputStream is = Util.getAssetInputStream(TalkingFriendsApplication.getSdCardAssetsDir(), getContext().getAssets(), getSplashImagePath());
            try {
                Bitmap bm = UnscaledBitmapLoader.decodeStream(is, null);
                setImageBitmap(bm);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            Logger.warning(TAG, "No splash screen image");
        }
    }

    private void loadSplashImageFromRID(int imageResource) {
        setImageResource(imageResource);
    }

    public void show() {
        Logger.debug(TAG, "SplashView.show - visible=" + isVisible());

        // When already shown, neither the image is reloaded nor the timer restarted.
        if (isVisible()) {
            return;
        }

        loadSplashImageFromAssets();
        setVisibility(View.VISIBLE);
        showTimeMs = System.currentTimeMillis();
    }

    public void show(int imageResource) {
        Logger.debug(TAG, "SplashView.show - visible=" + isVisible());

        if (isVisible()) {
            return;
        }

        loadSplashImageFromRID(imageResource);
        setVisibility(View.VISIBLE);
        showTimeMs = System.currentTimeMillis();
    }

    public void runAfterMinWaitTime(final Runnable afterWaitRunner) {
        Logger.debug(TAG, "SplashView.runAfterMinWaitTime - visible=" + isVisible());

        Preconditions.checkNotNull(afterWaitRunner, "afterWaitRunner must not be null");
        // When the splash is not shown, the action is dropped rather than queued.
        if (!isVisible()) {
            return;
        }

        afterRunner = new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "SplashView.runAfterMinWaitTime.afterRunner - visible=" + isVisible());
                // Checking again at run time means an action posted before hideNow does nothing if
                // the view is hidden by then.
                if (!isVisible()) {
                    return;
                }

                afterWaitRunner.run();
            }
        };

        long showTime = System.currentTimeMillis() - showTimeMs;
        // Example with a 2500 ms minimum: shown 1000 ms ago waits 1500 ms; shown 3000 ms ago gives
        // -500, so the action runs at once on this thread. The min caps the wait at 2500 if the
        // elapsed time comes out negative.
        long wait = Math.min(getMinWaitTimeMs(), getMinWaitTimeMs() - showTime);
        if (wait > 0) {
            postDelayed(afterRunner, wait);
        } else {
            afterRunner.run();
        }
    }

    public void hideNow() {
        Logger.debug(TAG, "SplashView.hideNow - visible=" + isVisible());

        // Dropping the drawable releases the splash bitmap, and resetting init lets the first-draw
        // callback fire again after the next show.
        setVisibility(View.GONE);
        setImageDrawable(null);
        if (afterRunner != null) {
            removeCallbacks(afterRunner);
            afterRunner = null;
        }
        showTimeMs = -1;
        init = false;

        // Also clears the main activity's window background, and notifies the listener last.
        TalkingFriendsApplication.getMainActivity().getWindow().setBackgroundDrawable(null);

        if (onHideListener != null) {
            onHideListener.hideSplashView();
        }
    }

    public boolean isVisible() {
        return isShown();
    }

    public String getSplashImagePath() {
        return splashImagePath;
    }

    public void setSplashImagePath(String splashImagePath) {
        this.splashImagePath = splashImagePath;
    }

    public long getMinWaitTimeMs() {
        return minWaitTimeMs;
    }

    public void setMinWaitTimeMs(long minWaitTimeMs) {
        // Negative values throw IllegalStateException.
        Preconditions.checkState(minWaitTimeMs >= 0, "minWaitTimeMs must be >= 0");
        this.minWaitTimeMs = minWaitTimeMs;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Fires the callback only on the first draw after a reset; later redraws skip it.
        if (!init) {
            if (callback != null) {
                callback.execute();
            }
            init = true;
        }
    }

    public void setOnFirstDrawCallback(OnSplashDrawCallback callback) {
        // Resetting init makes a newly set callback run on the next draw, even if an earlier one
        // already fired.
        this.init = false;
        this.callback = callback;
    }

    public void setHideSplashViewListener(OnHideListener onHideListener) {
        this.onHideListener = onHideListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch, so nothing beneath the splash receives it.
        return true;
    }

}
