/*
 * Shows the blink animation. The image directory is picked by the fur variant given at
 * construction, and its frames are loaded only when the animation is entered.
 */
package com.ixtenix.talkingginger.animation.idle;

import com.ixtenix.engine.animation.SimpleAnimation;
import com.ixtenix.talkingginger.gamelogic.MainState;

public class BlinkAnimation extends SimpleAnimation {

    private final MainState.GingerFur fur;

    public BlinkAnimation(MainState.GingerFur fur) {
        this.fur = fur;
        // Priority 10 is the same value that the falling-asleep and moving-feet idle animations
        // use.
        setActionPriority(10);

        killListener = false;
    }

    @Override
    public void onEntry() {
        super.onEntry();

        String path = null;

        // Each fur variant maps to its own blink image directory: D for NORMAL, W for WET and F
        // for FLUFFY.
        switch(fur) {
            case NORMAL:
                path = "gingerBlinksD";
                break;
            case WET:
                path = "gingerBlinksW";
                break;
            case FLUFFY:
                path = "gingerBlinksF";
                break;
        }

        loadImageDir(path);
        addAllImages();
    }

}
