package com.ixtenix.funnetworks.ui;

/**
 * A view shown over the game while the game is soft-paused (MainProxy.checkAndOpenSoftView).
 */
public interface SoftViewHelper {
    boolean canShow();

    void show();

    void hide();

    /** Closes the view as the user would (e.g. the close button). */
    void cancel();

    /** @return true when the view consumed the back press */
    boolean onBackPressed();

    /**
     * In pixels; a shown view moves its content below the banner by this much.
     */
    void onBannerHeightChange(int bannerHeightPx);

    boolean isShown();
}
