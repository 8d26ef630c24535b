package com.ixtenix.talkingginger.animation;

import com.ixtenix.engine.animation.SimpleAnimation;

/**
 * Left foot poke reaction for normal fur. It has a single fixed sound on frame 0 and sends no
 * callback.
 */
public class PokeLeftLegAnimation extends SimpleAnimation {
    public void onEntry() {
        super.onEntry();
        loadImageDir("gingerPokeLeftLegD");
        addAllImages();
        // Runs after addAllImages, so frame 0 is the first image of the directory.
        getAnimationElt(0).setSound("poke_leg_left_sync");
    }
}
