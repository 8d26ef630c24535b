package com.ixtenix.talkingfriends;

import android.content.Intent;

/**
 * Ties a view shown over the game to the main activity's life cycle: MainProxy hands its resume,
 * pause, activity result and back press to every registered handler and ANDs their answers.
 * The base handles nothing (false) and keeps the two flags of one showing.
 */
public abstract class ViewHandler {
    /** Set while the view is up and another app was started from it. */
    protected boolean externalAppLaunched;

    /** Set after the first pause of one showing. */
    protected boolean activityAlreadyPaused;

    public abstract boolean isViewVisible();

    public boolean onResume() {
        return false;
    }

    public boolean onPause() {
        return false;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }

    /** A new showing starts with both flags cleared. */
    public void showView() {
        externalAppLaunched = false;
        activityAlreadyPaused = false;
    }

    /** The showing ended: the pause of this showing is forgotten. */
    public void hideView() {
        // externalAppLaunched is kept after hiding; only the next showView clears it.
        activityAlreadyPaused = false;
    }

    /**
     * Call this before another app is started from the shown view; the flag stays set until the
     * next showView.
     */
    public void setFlagExternalAppLaunched() {
        externalAppLaunched = true;
    }
}
