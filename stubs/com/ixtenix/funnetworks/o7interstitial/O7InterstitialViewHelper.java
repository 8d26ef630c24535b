/*
 * Stand-in for the publisher's house interstitial soft view (cross-promotion pages served by its
 * backend). There is nothing to show on this host: it never can show.
 */
package com.ixtenix.funnetworks.o7interstitial;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;

public class O7InterstitialViewHelper extends AbstractSoftViewHelper {

    @Override
    protected boolean canShowInternal() {
        return false;
    }

    @Override
    protected void showInternal() {
    }

    @Override
    protected void hideInternal() {
    }

    @Override
    protected void cancelInternal() {
    }

    @Override
    protected boolean onBackPressedInternal() {
        return false;
    }

    @Override
    public void onBannerHeightChange(int bannerHeightPx) {
    }
}
