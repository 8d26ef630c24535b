/*
 * Shows one image from a directory, holds it for a randomised number of cycles, then asks the
 * state manager to move on. Until the cycle count reaches waitFrames, each cycle jumps back to
 * frame 0. On finish, a task posted to the UI thread fires action -3, but only if the current
 * state is still the one given at construction.
 */
package com.ixtenix.talkingfriends.animations;

import com.ixtenix.engine.animation.SimpleAnimation;
import com.ixtenix.gamelogic.StateManager;

import java.util.Random;

public class IdleAnimation extends SimpleAnimation {

    private final StateManager stateManager;
    private final com.ixtenix.gamelogic.State validState;
    private final String animation;
    private final int image;
    
    /**
     * The constructor adds nextInt(16), so the value ranges from 15 to 30; setWaitFrames replaces
     * it outright.
     */
    private int waitFrames = 15;
    private int waitFrameN = 0;
    private Random random;

    public IdleAnimation(StateManager stateManager,
    		 com.ixtenix.gamelogic.State validState,
    		 String animation,
    		 int image) {

        this.stateManager = stateManager;
        this.validState = validState;
        this.animation = animation;
        this.image = image;

        killListener = false;
        setActionPriority(5 + 5);

        random = new Random();
        waitFrames += random.nextInt(16);
    } // IdleAnimation


    @Override
    public void onEntry() {

        super.onEntry();
        loadImageDir(animation);
        addImage(image);
    } // onEntry


    @Override
    public void onCycle(int i) {

        super.onCycle(i);

        waitFrameN++;
        // Example: with waitFrames 20, cycles 1 to 19 rewind to frame 0 and the 20th lets the
        // animation run on.
        if (waitFrameN < waitFrames) {
            jumpToFrame(0);
        }
    } // onCycle


    @Override
    public void onFinished() {

        super.onFinished();
        postOnUi(new Runnable() {
            public void run() {
                // Checked when the UI task runs, not when it is posted, so a state change in
                // between suppresses the action.
                if (stateManager.getCurrentState() != validState) {
                    return;// state changed in the meantime
                }

                stateManager.fireAction(-3);
            }
        });
    } // onFinished


    public int getWaitFrames() {
        return waitFrames;
    }


    public void setWaitFrames(int waitFrames) {
        this.waitFrames = waitFrames;
    }
} // class
