package com.ixtenix.funnetworks.ui.event;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns the touch events of a view into press, release and cancel calls: a finger down is a press, a
 * finger lifted over the view a release, and a finger that leaves the view or a cancelled gesture a
 * cancel. Subclasses override the calls they need.
 */
public class DefaultOnActionTouchListener implements View.OnTouchListener {
    /**
     * True from a down until its release or cancel, so each press ends in at most one of onRelease
     * or onCancel.
     */
    private boolean pressed;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                onPress(v, event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the finger leaves, the press is over; moving back inside does not press
                // again.
                if (pressed && !isInside(v, event)) {
                    pressed = false;
                    onCancel(v, event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    pressed = false;
                    if (isInside(v, event)) {
                        onRelease(v, event);
                    } else {
                        onCancel(v, event);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pressed) {
                    pressed = false;
                    onCancel(v, event);
                }
                break;
            default:
                break;
        }
        // Consumes every event; without the down, the view would get no move or up events for the
        // gesture.
        return true;
    }

    /**
     * Coordinates are relative to the view; the right and bottom edges are outside. For a 100 px
     * wide view, x = 99.9 is inside and x = 100 is not.
     */
    private static boolean isInside(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        return x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight();
    }

    public void onPress(View v, MotionEvent event) {
    }

    public void onRelease(View v, MotionEvent event) {
    }

    public void onCancel(View v, MotionEvent event) {
    }
}
