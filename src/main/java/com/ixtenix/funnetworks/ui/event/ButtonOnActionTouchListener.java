/*
 * Adds visual feedback to the press/release/cancel listener: a press marks the view pressed and,
 * when highlighting was asked for, tints it. Release and cancel both undo this through one shared
 * path. The no-argument constructor leaves highlighting off, and the colour defaults to gray.
 */
package com.ixtenix.funnetworks.ui.event;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Touch listener of a button: the view shows its pressed state while the finger is down and, when
 * highlighting is on, is tinted with the filter colour until release or cancel.
 */
public class ButtonOnActionTouchListener extends DefaultOnActionTouchListener {
    private static final int DEFAULT_FILTER_COLOR = Color.GRAY;

    private final boolean highlightOnPress;
    private final int filterColor;

    public ButtonOnActionTouchListener() {
        this(false);
    }

    public ButtonOnActionTouchListener(boolean highlightOnPress) {
        this(highlightOnPress, DEFAULT_FILTER_COLOR);
    }

    public ButtonOnActionTouchListener(boolean highlightOnPress, int filterColor) {
        this.highlightOnPress = highlightOnPress;
        this.filterColor = filterColor;
    }

    @Override
    public void onPress(View v, MotionEvent event) {
        v.setPressed(true);
        if (highlightOnPress) {
            setHighlight(v, true);
        }
    }

    @Override
    public void onRelease(View v, MotionEvent event) {
        unpress(v);
    }

    @Override
    public void onCancel(View v, MotionEvent event) {
        unpress(v);
    }

    private void unpress(View v) {
        v.setPressed(false);
        if (highlightOnPress) {
            setHighlight(v, false);
        }
    }

    private void setHighlight(View v, boolean on) {
        // An ImageView with an image is tinted on the image itself, and its background is left
        // alone. A view with neither an image nor a background gets no tint.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            if (on) {
                ((ImageView) v).setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
            } else {
                ((ImageView) v).clearColorFilter();
            }
            return;
        }
        Drawable background = v.getBackground();
        if (background != null) {
            if (on) {
                // MULTIPLY scales each colour channel by the filter's; with the default gray (0x88
                // per channel), a white pixel of 255 becomes 136, darkening the background.
                background.setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
            } else {
                background.clearColorFilter();
            }
            // Asks for a redraw so the changed background filter shows at once.
            v.invalidate();
        }
    }
}
