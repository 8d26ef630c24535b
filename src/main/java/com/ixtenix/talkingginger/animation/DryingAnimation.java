/*
 * Plays the blow-dryer sequence for the given fur state, repeating a middle run of frames until
 * canceled, and reports to MainState on the UI thread. onEntry picks the image directory, sets the
 * loop bounds and reports the start. onCycle starts the sound, repeats frames 5 to 10 and, after
 * cancellation, lets the sound wind down. On the last frame, if not canceled, a fur other than
 * FLUFFY starts a new FLUFFY drying animation, and FLUFFY restarts at frame 0.
 */
package com.ixtenix.talkingginger.animation;

import com.ixtenix.superstars.SuperstarAnimation;
import com.ixtenix.superstars.SuperstarsSoundGenerator;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingginger.gamelogic.MainState;

public class DryingAnimation extends SuperstarAnimation {

    private static final int REPEAT_START = 5;
    private static final int REPEAT_END = 10;
    private final MainState mainState;
    private final MainState.GingerFur fur;
    /**
     * Set only in onEntry, so an instance that never entered skips the end callback in onExit.
     */
    private boolean started;
    private boolean canceled;

    public DryingAnimation(MainState state, MainState.GingerFur fur) {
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
                loadDir = "gingerHDryerStartD";
                break;
            case WET:
                loadDir = "gingerHDryerStartW";
                break;
            case FLUFFY:
                loadDir = "gingerHDryerStartF";
                break;
        }
        loadImageDir(loadDir);
        addAllImages();
        // Integer division happens before the multiply, so a rate of 22050 gives 2205 * 4 = 8820.
        // The end is computed in float: 2205.0 * 8.5 = 18742.5, truncated to 18742.
        this.loopStartFrame = (TalkingFriendsApplication.getsRate() / 10) * 4;
        this.loopEndFrame = (int) ((TalkingFriendsApplication.getsRate() / 10.0f) * 8.5f);
        this.started = true;
        postOnUi(new Runnable() {
            public void run() {
                DryingAnimation.this.mainState.onDryingStart();
            }
        });
    }

    /**
     * On the first frame this triggers sound 2 of the shared SuperstarsSoundGenerator.
     */
    public synchronized void onPreCycle(int frameNo) {
        super.onCycle(frameNo);
        if (frameNo == 0) {
            SuperstarsSoundGenerator.getInstance().playSound(2);
        }
    }

    public void onCycle(int frame) {
        super.onCycle(frame);
        if (frame == 0) {
            playSound("blowdry_sync_1");
        } else if (frame == 10) {
            if (!this.canceled) {
                jumpToFrame(REPEAT_START, false);
            } else {
                this.currSound.setStopDelay(400);
                this.currSound.stopLooping();
            }
        } else if (frame == getAnimationElts().size() - 1 && !this.canceled) {
            MainState.GingerFur newFur = MainState.GingerFur.FLUFFY;
            if (this.fur == newFur) {
                jumpToFrame(0);
            } else {
                new DryingAnimation(this.mainState, newFur).playAnimation();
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
                DryingAnimation.this.mainState.onDryingEnd();
            }
        });
    }

    public void onFinished() {
        super.onFinished();
        postOnUi(new Runnable() {
            public void run() {
                DryingAnimation.this.mainState.onDryingFinish();
            }
        });
    }

    /**
     * Read on every cycle at frame 10 and at the last frame, so it takes effect at the next pass
     * through either.
     */
    public void setCanceled(boolean cancel) {
        this.canceled = cancel;
    }
}
