package com.ixtenix.funnetworks.grid;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

/**
 * Decides when the grid is downloaded again and starts the download through the GridManager. One
 * download runs at a time.
 */
public class GridSetup {
    private static final String TAG = GridSetup.class.getName();

    private final GridManager gridManager;

    /**
     * Guarded by this object's lock. Set only in checkGrid and cleared only by downloadFinished,
     * so every download must end with downloadFinished or no later check starts one.
     */
    private boolean downloadRunning;

    public GridSetup(GridManager gridManager) {
        this.gridManager = gridManager;
    }

    /**
     * Starts a download when one is due ({@link #isRefreshNeeded}) and none is running.
     */
    public synchronized void checkGrid(String pid, GridRefreshReason reason) {
        if (downloadRunning) {
            Logger.debug(TAG, "Grid download already running; %s check skipped", reason);
            return;
        }
        if (!isRefreshNeeded(reason)) {
            Logger.debug(TAG, "Grid still fresh");
            return;
        }
        // Set before setupGrid runs, so a check re-entered from inside it on the same thread is
        // skipped.
        downloadRunning = true;
        gridManager.setupGrid(pid, reason);
    }

    /**
     * The grid is due when a refresh reason is given, when no grid is stored or the stored one fails its
     * integrity check, when it was stored by another app version, or when it is older than the check
     * interval (one minute in development builds, else a day).
     */
    boolean isRefreshNeeded(GridRefreshReason reason) {
        // Any explicit reason other than NONE forces a download, whatever the age of the stored
        // grid.
        if (reason != null && reason != GridRefreshReason.NONE) {
            return true;
        }
        Context context = gridManager.activity;
        if (!Util.haveData(context, "jsonResponse") || !gridManager.isGridIntegrityOK()) {
            return true;
        }
        SharedPreferences prefs = Util.getGridSharedPreferences(context);
        // A missing version reads 0, which no real version code equals, so after an app update the
        // stored grid is always out of date.
        if (prefs.getInt("gridDataVersion", 0) != Util.getVersionCode(context)) {
            return true;
        }
        long interval = AppConfig.getO7BuildType() == AppConfig.DEVEL ? GridManager.gridCheckIntervalMillisDebug
                : GridManager.GRID_CHECK_INTERVAL_MILLIS;
        // With no stored time the age is the whole clock value, so the grid is due. A negative age
        // means the clock went back, and that also counts as due: stored at 10:00, checked at
        // 09:00, age -3,600,000 ms.
        long age = System.currentTimeMillis() - prefs.getLong("lastGridDownload", 0);
        return age < 0 || age >= interval;
    }

    /** Called once a download has ended (with or without success). */
    public synchronized void downloadFinished() {
        downloadRunning = false;
    }

    /** Shows the grid button (when the activity has one) once the grid has a page to open. */
    public void showGridButton() {
        // 0 means the activity has no grid button.
        final int buttonId = gridManager.gridButtonId;
        if (buttonId == 0 || GridManager.getGridHtmlUrl(gridManager.activity) == null) {
            return;
        }
        // The view is touched on the UI thread, whichever thread calls this.
        gridManager.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View button = gridManager.activity.findViewById(buttonId);
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
