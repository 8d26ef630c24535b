/*
 * Stand-in for the cross-promotion news service (promotions of the publisher's other apps, with
 * campaigns from its backend). There are no campaigns on this host: no news ever becomes ready,
 * and a request to open news is answered at once as canceled, so the host resumes the game.
 */
package com.ixtenix.promo.news;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;

public class NewsPlugin {
    private static final String TAG = "NewsPlugin";

    private final OnNewsController controller;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public NewsPlugin(OnNewsController controller) {
        this.controller = controller;
    }

    public void initNews(OnNewsPluginController pluginController, BigQueryTracker tracker) {
        pluginController.onAutoNewsReady(false);
    }

    public void onGridReady() {
        Log.d(TAG, "no news campaigns on this host");
    }

    /** null: there is no manual news campaign */
    public NewsInteraction getManualNewsInteraction() {
        return null;
    }

    public void openManualNews() {
        cancelOpen();
    }

    public void openAutoNews() {
        cancelOpen();
    }

    private void cancelOpen() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                controller.onNewsCanceled();
            }
        });
    }

    /** @param leaving true when the player leaves the app with back */
    public void onAppPause(boolean leaving) {
    }

    public void onAppResume() {
    }
}
