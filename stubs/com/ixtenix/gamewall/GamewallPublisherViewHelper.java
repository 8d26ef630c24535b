/*
 * Stand-in for the game-wall publisher SDK: the wall of promoted games comes from the publisher's
 * server, which this build does not reach, so no wall is ever delivered: canShow() is false, the
 * game's wall button stays hidden and the view is never shown.
 */
package com.ixtenix.gamewall;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.MainProxy;

public class GamewallPublisherViewHelper extends AbstractSoftViewHelper {

    private static final String TAG = GamewallPublisherViewHelper.class.getName();

    public GamewallPublisherViewHelper(MainProxy mainProxy) {
    }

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

    /** The publisher counts how often the wall button was seen. */
    public void onGameWallButtonImpression() {
        Logger.debug(TAG, "Game wall button impression");
    }
}
