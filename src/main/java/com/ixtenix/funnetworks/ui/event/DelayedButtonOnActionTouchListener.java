/*
 * Times a hold with a main-looper handler: each press posts a delayed runnable. Whether that
 * runnable is still pending when the finger lifts decides between the mature and premature
 * outcomes. Highlighting is always on.
 */
package com.ixtenix.funnetworks.ui.event;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Button that must be held: once it has been held for the minimum time {@link #onMaturePress} is called
 * (still while held); a release before that calls {@link #onPrematureRelease}. A cancel calls neither.
 */
public abstract class DelayedButtonOnActionTouchListener extends ButtonOnActionTouchListener {
    private final long minPressTimeMs;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private Runnable matureRunnable;

    public DelayedButtonOnActionTouchListener(long minPressTimeMs) {
        super(true);
        this.minPressTimeMs = minPressTimeMs;
    }

    public abstract void onMaturePress(View v);

    public abstract void onPrematureRelease(View v);

    @Override
    public void onPress(final View v, MotionEvent event) {
        super.onPress(v, event);
        // Drops any wait left from an earlier press, so only one timer is pending at a time.
        stopWaiting();
        matureRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared before the callback so a later release sees no pending wait. For
                // example, with 500 ms, lifting at 300 ms calls onPrematureRelease, while lifting
                // at 700 ms does nothing beyond the normal release.
                matureRunnable = null;
                onMaturePress(v);
            }
        };
        handler.postDelayed(matureRunnable, minPressTimeMs);
    }

    @Override
    public void onRelease(View v, MotionEvent event) {
        super.onRelease(v, event);
        if (matureRunnable != null) {
            stopWaiting();
            onPrematureRelease(v);
        }
    }

    @Override
    public void onCancel(View v, MotionEvent event) {
        super.onCancel(v, event);
        stopWaiting();
    }

    private void stopWaiting() {
        if (matureRunnable != null) {
            handler.removeCallbacks(matureRunnable);
            matureRunnable = null;
        }
    }
}
