/*
 * Holds a background drawable and a text string together.
 */
package com.ixtenix.engine;

import android.graphics.drawable.Drawable;

class RecordFrameMsg {
    Drawable bg;
    String text;
    RecordFrameMsg(Drawable bg, String text) {
        this.bg = bg;
        this.text = text;
    }
}
