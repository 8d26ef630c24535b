// Stand-in for the game-wall publisher SDK: the wall of promoted games comes from the publisher's
// server, which this build does not reach, so no wall is ever delivered: canShow() is false, the
// game's wall button stays hidden and show() has nothing to put on screen.
package com.ixtenix.gamewall;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.MainProxy;

public class GamewallPublisherViewHelper extends AbstractSoftViewHelper {

    private static final String TAG = GamewallPublisherViewHelper.class.getName();

    private final MainProxy mainProxy;

    /** Set once the publisher has delivered a wall; never, without the publisher's server. */
    private boolean wallDelivered;

    private int buttonImpressions;

    public GamewallPublisherViewHelper(MainProxy mainProxy) {
        this.mainProxy = mainProxy;
    }

    @Override
    protected boolean canShowInternal() {
        return wallDelivered;
    }

    @Override
    protected void showInternal() {
    }

    @Override
    protected void hideInternal() {
    }

    @Override
    protected void cancelInternal() {
        mainProxy.checkAndCloseSoftView(19873568);
    }

    @Override
    protected boolean onBackPressedInternal() {
        cancelInternal();
        return true;
    }

    @Override
    public void onBannerHeightChange(int bannerHeightPx) {
    }

    /** The publisher counts how often the wall button was seen. */
    public void onGameWallButtonImpression() {
        buttonImpressions++;
        Logger.debug(TAG, "Game wall button impression %s", buttonImpressions);
    }
}
