/*
 * Stand-in for the cross-promotion news service: what happens when the player taps a news
 * creative (open the promoted app or its store page).
 */
package com.ixtenix.promo.news;

import android.app.Activity;

public interface NewsInteraction {
    void clicked(NewsContext newsContext, NewsCreativeHandler newsCreativeHandler, Activity activity);
}
