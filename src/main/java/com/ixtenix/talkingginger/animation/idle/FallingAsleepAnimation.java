/*
 * Shows the falling-asleep animation. The head-fall image directory is picked from the fur variant
 * stored at construction, and its frames are added when the animation is entered.
 */
package com.ixtenix.talkingginger.animation.idle;

import com.ixtenix.engine.animation.SimpleAnimation;
import com.ixtenix.talkingginger.gamelogic.MainState;

public class FallingAsleepAnimation extends SimpleAnimation {

    private final MainState.GingerFur fur;

    public FallingAsleepAnimation(MainState.GingerFur fur) {
        this.fur = fur;
        // Priority 10 matches the other idle animations in this package.
        setActionPriority(10);

        killListener = false;
    }

    @Override
    public void onEntry() {
        super.onEntry();
        String path = null;

        // The variant suffix follows the same D, W and F scheme used by the blink and moving-feet
        // animations.
        switch(fur) {
            case NORMAL:
                path = "gingerHeadFallsD";
                break;
            case WET:
                path = "gingerHeadFallsW";
                break;
            case FLUFFY:
                path = "gingerHeadFallsF";
                break;
        }

        loadImageDir(path);
        addAllImages();
    }

}
