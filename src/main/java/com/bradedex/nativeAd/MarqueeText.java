/*
 * A TextView that always reports itself as focused, so a marquee ellipsize setting can keep
 * scrolling the text without the view actually holding input focus.
 */
package com.bradedex.nativeAd;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeText extends TextView {
    public MarqueeText(Context context, AttributeSet atts, int defStyle) {
        super(context, atts, defStyle);

    }

    public MarqueeText(Context context, AttributeSet atts) {
        super(context, atts);

    }

    public MarqueeText(Context context) {
        super(context);
    }

    @Override

    public boolean isFocused() {
        return true;

    }
}
