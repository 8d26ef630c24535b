package com.ixtenix.funnetworks.ui.obstructions;

import android.graphics.Rect;

/**
 * One part of the screen the display hides (notch, camera hole), in screen pixels.
 */
public class DisplayObstruction {
    /**
     * Left, top, right, bottom.
     */
    private final Rect rect;

    public DisplayObstruction(Rect rect) {
        this.rect = rect;
    }

    public Rect getRect() {
        return rect;
    }
}
