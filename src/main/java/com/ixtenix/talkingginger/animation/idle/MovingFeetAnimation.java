/*
 * Shows the idle animation of moving feet tips. The image directory depends on the fur variant
 * fixed at construction, and all its frames are loaded on entry.
 */
package com.ixtenix.talkingginger.animation.idle;

import com.ixtenix.engine.animation.SimpleAnimation;
import com.ixtenix.talkingginger.gamelogic.MainState;

public class MovingFeetAnimation extends SimpleAnimation {

    private final MainState.GingerFur fur;

    public MovingFeetAnimation(MainState.GingerFur fur) {
        this.fur = fur;

        // Priority 10 is shared with the blink and falling-asleep idle animations.
        setActionPriority(10);

        killListener = false;
    }

    @Override
    public void onEntry() {
        super.onEntry();

        String path = null;

        // NORMAL, WET and FLUFFY each map to their own tips directory, with the suffix D, W or F.
        switch(fur) {
            case NORMAL:
                path = "gingerMovesTipsD";
                break;
            case WET:
                path = "gingerMovesTipsW";
                break;
            case FLUFFY:
                path = "gingerMovesTipsF";
                break;
        }

        loadImageDir(path);
        addAllImages();
    }

}
