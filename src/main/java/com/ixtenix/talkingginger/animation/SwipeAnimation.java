/*
 * Plays the swipe frames and keeps repeating frames 2 to 28 while swipes keep arriving. Each call
 * to stillSwiping refreshes a timestamp. onCycle jumps back to frame 2 whenever frame 28 or later
 * is reached within 1500 ms of the last swipe, otherwise the remaining frames play out.
 */
package com.ixtenix.talkingginger.animation;

import com.ixtenix.superstars.SuperstarAnimation;
import com.ixtenix.superstars.SuperstarsSoundGenerator;

public class SwipeAnimation extends SuperstarAnimation {
    private static final int REPEAT_END = 28;
    private static final int REPEAT_START = 2;
    /**
     * Starts at 0, so the difference from currentTimeMillis is huge until stillSwiping is first
     * called and no repeat happens before then.
     */
    private long lastSwipeTimeMs;

    public void onEntry() {
        super.onEntry();
        loadImageDir("gingerSwipeD");
        addAllImages();
        getAnimationElt(REPEAT_START).setSound("swipe_loop");
    }

    public void onPreCycle(int frameNo) {
        super.onCycle(frameNo);
        // Sound 100 of the shared generator fires at the start and again each time the loop
        // returns to frame 2.
        if (frameNo == 0 || frameNo == REPEAT_START) {
            SuperstarsSoundGenerator.getInstance().playSound(100);
        }
    }

    public void onCycle(int frameNo) {
        super.onCycle(frameNo);
        // Example: if the last swipe was 1200 ms ago at frame 28, playback returns to frame 2. At
        // 1600 ms it runs on.
        if (frameNo >= REPEAT_END && System.currentTimeMillis() - this.lastSwipeTimeMs <= 1500) {
            jumpToFrame(REPEAT_START);
        }
    }

    public void stillSwiping() {
        this.lastSwipeTimeMs = System.currentTimeMillis();
    }
}
