/*
 * Plays the fluffy-fur body poke with one of two poke sounds on frame 0, chosen at random per
 * entry, and tells MainState on the UI thread when it exits. The action priority is 70 after
 * construction and is raised to 80 whenever setInitialPriority runs.
 */
package com.ixtenix.talkingginger.animation;

import com.ixtenix.engine.animation.SimpleAnimation;
import com.ixtenix.talkingginger.gamelogic.MainState;

import java.util.Random;

public class PokeBodyFluffyAnimation extends SimpleAnimation {
    private final MainState mainState;

    public PokeBodyFluffyAnimation(MainState mainState) {
        this.mainState = mainState;
        setActionPriority(70);
    }

    public void setInitialPriority() {
        super.setInitialPriority();
        setActionPriority(80);
    }

    public void onEntry() {
        super.onEntry();
        loadImageDir("gingerPokeF");
        addAllImages();
        // nextInt(2) yields only 0 or 1, each about half the time, so the default branch never
        // runs.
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
     * Runs on every exit, so the end callback fires however playback stopped.
     */
    public void onExit() {
        super.onExit();
        postOnUi(new Runnable() {
            public void run() {
                PokeBodyFluffyAnimation.this.mainState.onPokeBodyFluffyAnimationEnd();
            }
        });
    }
}
