/*
 * Plays the head-poke frames with a single poke sound tied to frame 0.
 */
package com.ixtenix.talkingginger.animation;

import com.ixtenix.engine.animation.SimpleAnimation;

public class PokeHeadAnimation extends SimpleAnimation {
    public void onEntry() {
        super.onEntry();
        loadImageDir("gingerPokeHead");
        addAllImages();
        getAnimationElt(0).setSound("poke6_sync");
    }
}
