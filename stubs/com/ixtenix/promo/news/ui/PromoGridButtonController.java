/*
 * Stand-in for the cross-promotion news service: keeps the grid (manual news) button showing the
 * current campaign's icon. There are no campaigns on this host, so there is no icon to show and
 * the buttons are left as the layout made them.
 */
package com.ixtenix.promo.news.ui;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageView;

import com.ixtenix.promo.news.NewsInteraction;

public class PromoGridButtonController {
    private static final String TAG = "PromoGridButton";

    public PromoGridButtonController(Activity activity, ImageView gridButton, ImageView gridButtonPlaceholder,
                                     NewsInteraction manualNewsInteraction) {
    }

    public void update() {
        Log.d(TAG, "no news campaign icon to show");
    }

    public void clear() {
        // Nothing was loaded into the buttons.
    }
}
