/*
 * Plays the wet-fur body poke with a randomly chosen poke sound on frame 0, and tells MainState on
 * the UI thread when it exits. The action priority is 70 from the constructor and 80 after
 * setInitialPriority.
 */
package com.ixtenix.talkingginger.animation;

import com.ixtenix.engine.animation.SimpleAnimation;
import com.ixtenix.talkingginger.gamelogic.MainState;

import java.util.Random;

public class PokeBodyWetAnimation extends SimpleAnimation {


    private final MainState mainState;

    public PokeBodyWetAnimation(MainState mainState) {
        this.mainState = mainState;
        setActionPriority(70);
    }

    public void setInitialPriority() {
        super.setInitialPriority();
        setActionPriority(80);
    }

    public void onEntry() {
        super.onEntry();
        loadImageDir("gingerPokeW");
        addAllImages();
        // nextInt(2) returns only 0 or 1, so the default case is never taken.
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

    /**
     * The callback is posted on every exit, whether or not the frames ran to the end.
     */
    public void onExit() {
        super.onExit();
        postOnUi(new Runnable() {
            public void run() {
                PokeBodyWetAnimation.this.mainState.onPokeBodyWetAnimationEnd();
            }
        });
    }
}
