package com.ixtenix.talkingginger.animation;

import com.ixtenix.engine.animation.SimpleAnimation;

/**
 * Laugh played by MainState after a quick series of body and foot pokes. MainState swallows
 * further pokes while it is running, so it is not interrupted by them.
 */
public class PokeLolAnimation extends SimpleAnimation {
    public void onEntry() {
        super.onEntry();
        loadImageDir("gingerPokeLolD");
        addAllImages();
        // The laugh's sound starts on its first frame, set after addAllImages loads the frames.
        getAnimationElt(0).setSound("poke_lol_sync");
    }
}
