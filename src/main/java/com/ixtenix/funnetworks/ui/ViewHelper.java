package com.ixtenix.funnetworks.ui;

import android.view.View;

/**
 * Older base of the views shown over the game. Subclasses set {@link #mainView} and do the work in
 * showViewInternal/hideViewInternal, returning false when they refused. Shown is a flag, not the view's
 * visibility: some helpers only start another app and have no view of their own.
 */
public abstract class ViewHelper {
    protected View mainView;

    private boolean shown;

    protected abstract boolean showViewInternal();

    protected abstract boolean hideViewInternal();

    /** @return false when the helper declined to show */
    public boolean showView() {
        // The flag is set only once showViewInternal agrees, so a refused show leaves the helper
        // hidden.
        if (!showViewInternal()) {
            return false;
        }
        shown = true;
        return true;
    }

    /** @return true when the view was shown and is now hidden */
    public boolean hideView() {
        if (!shown) {
            return false;
        }
        // Cleared first, so a hide reached again from inside hideViewInternal does nothing
        shown = false;
        if (!hideViewInternal()) {
            // A refused hide restores the flag, so the helper still counts as shown and can be
            // hidden later.
            shown = true;
            return false;
        }
        return true;
    }

    public boolean isShown() {
        return shown;
    }

    public View getMainView() {
        return mainView;
    }
}
