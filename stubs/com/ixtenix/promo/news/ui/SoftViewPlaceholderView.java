/*
 * Stand-in for the cross-promotion news service: the view of the main layout that holds soft
 * views (news, puzzles, roulette, info pages) over the game. Children fill it, stacked.
 */
package com.ixtenix.promo.news.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SoftViewPlaceholderView extends FrameLayout {

    public SoftViewPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
