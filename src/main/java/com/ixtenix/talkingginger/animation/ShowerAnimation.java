/*
 * Plays the shower sequence for the given fur state, repeating frames 5 to 9 until canceled, and
 * reports start, end and finish to MainState on the UI thread. onEntry loads frames and sets the
 * loop bounds. onCycle drives the sound and frame loop. setCanceled lets the loop run out. On the
 * last frame, uncanceled, a fur other than WET starts a new WET shower animation, and WET restarts
 * at frame 0.
 */
package com.ixtenix.talkingginger.animation;

import com.ixtenix.superstars.SuperstarAnimation;
import com.ixtenix.superstars.SuperstarsSoundGenerator;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingginger.gamelogic.MainState;

public class ShowerAnimation extends SuperstarAnimation {


    private static final int REPEAT_START = 5;
    private static final int REPEAT_END = 9;
    private final MainState mainState;
    private final MainState.GingerFur fur;
    /**
     * Becomes true only in onEntry, which keeps onExit from reporting an end for an animation that
     * never started.
     */
    private boolean started;
    private boolean canceled;

    public ShowerAnimation(MainState state, MainState.GingerFur fur) {
        this.canceled = false;
        this.started = false;
        this.mainState = state;
        this.fur = fur;
    }

    @Override
    public void onEntry() {
        super.onEntry();
        String loadDir = null;
        switch (this.fur) {
            case NORMAL:
                loadDir = "gingerShowerStartD";
                break;
            case WET:
                loadDir = "gingerShowerStartW";
                break;
            case FLUFFY:
                loadDir = "gingerShowerStartF";
                break;
        }
        loadImageDir(loadDir);
        addAllImages();
        // Integer division comes first: a rate of 22050 gives 2205 * 5 = 11025. The end is 2205.0
        // * 8.5 = 18742.5, truncated to 18742.
        this.loopStartFrame = (TalkingFriendsApplication.getsRate() / 10) * 5;
        this.loopEndFrame = (int) ((TalkingFriendsApplication.getsRate() / 10.0f) * 8.5f);
        this.started = true;
        postOnUi(new Runnable() {
            public void run() {
                ShowerAnimation.this.mainState.onShoweringStart();
            }
        });
    }

    /**
     * Triggers sound 11 of the shared generator on the first frame.
     */
    public synchronized void onPreCycle(int frameNo) {
        super.onCycle(frameNo);
        if (frameNo == 0) {
            SuperstarsSoundGenerator.getInstance().playSound(11);
        }
    }

    public void onCycle(int frame) {
        super.onCycle(frame);
        if (frame == 0) {
            playSound("shower_loop");
        } else if (frame == 9) {
            if (!this.canceled) {
                jumpToFrame(REPEAT_START, false);
            } else {
                this.currSound.setStopDelay(500);
                this.currSound.stopLooping();
            }
        } else if (frame == getAnimationElts().size() - 1 && !this.canceled) {
            MainState.GingerFur newFur = MainState.GingerFur.WET;
            if (this.fur == newFur) {
                jumpToFrame(0);
            } else {
                new ShowerAnimation(this.mainState, newFur).playAnimation();
            }
        }
    }

    public void onExit() {
        super.onExit();
        if (!this.started) {
            return;
        }
        postOnUi(new Runnable() {
            public void run() {
                ShowerAnimation.this.mainState.onShoweringEnd();
            }
        });
    }

    public void onFinished() {
        super.onFinished();
        postOnUi(new Runnable() {
            public void run() {
                ShowerAnimation.this.mainState.onShoweringFinish();
            }
        });
    }

    /**
     * Checked at frame 9 and at the last frame, so it takes effect at the next pass through one of
     * them.
     */
    public void setCanceled(boolean cancel) {
        this.canceled = cancel;
    }
}
