/*
 * Plays the dry-fur body poke, giving frame 0 one of two poke sounds picked at random on each
 * entry.
 */
package com.ixtenix.talkingginger.animation;

import com.ixtenix.engine.animation.SimpleAnimation;

import java.util.Random;

public class PokeBodyNormalAnimation extends SimpleAnimation {
    public void onEntry() {
        super.onEntry();
        loadImageDir("gingerPokeD");
        addAllImages();
        // nextInt(2) returns only 0 or 1, so one of the two sounds is always set.
        switch (new Random().nextInt(2)) {
            case 0:
                getAnimationElt(0).setSound("poke9_sync");
                return;
            case 1:
                getAnimationElt(0).setSound("poke16_sync");
                return;
            default:
                return;
        }
    }
}
