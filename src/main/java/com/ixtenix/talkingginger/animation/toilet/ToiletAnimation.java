package com.ixtenix.talkingginger.animation.toilet;

import com.ixtenix.engine.animation.SimpleAnimation;

/**
 * Base of Ginger's toilet scene animations. When Ginger is hidden (slow device) the engine is
 * stopped and its surface gone, so the frames are not played: only the entry and exit hooks run,
 * which keeps the toilet game's flow (scoreboard, closing, point hints) going without Ginger.
 */
public abstract class ToiletAnimation extends SimpleAnimation {

    protected boolean showGinger;

    public ToiletAnimation(boolean showGinger) {
        this.showGinger = showGinger;
    }

    @Override
    public void playAnimation() {
        if (showGinger) {
            super.playAnimation();
            return;
        }
        // With Ginger hidden, entry and exit run back to back in that order, and no frame is
        // drawn.
        onEntry();
        onExit();
    }
}
