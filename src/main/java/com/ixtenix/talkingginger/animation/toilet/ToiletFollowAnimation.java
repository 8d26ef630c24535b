/*
 * Plays the toilet "follow" frames. Frames 0 to 2 run once, then frames 3 to 8 loop. While pause
 * is set, every cycle jumps back to frame 3.
 */
package com.ixtenix.talkingginger.animation.toilet;

public class ToiletFollowAnimation extends ToiletAnimation {

    private static final int START_LOOP_FRAME = 3;
    private static final int FINAL_LOOP_FRAME = 8;
    private boolean pause;

    public ToiletFollowAnimation(boolean showGinger)
    {
        super(showGinger);
    }

    public void onEntry()
    {
        super.onEntry();
        loadImageDir("gingerToiletPaperFollow");
        addAllImages();
    }

    public void onCycle(int frame)
    {
        super.onCycle(frame);
        // The pause check runs before the loop check, so a paused animation is sent back to frame
        // 3 on every cycle.
        if(pause)
            jumpToFrame(START_LOOP_FRAME);
        if(frame == FINAL_LOOP_FRAME)
            jumpToFrame(START_LOOP_FRAME);
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }
}
